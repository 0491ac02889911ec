/*
 * Attachment row whose identity, paths, size, hashes and transfer state sit in public fields.
 * copyTo duplicates all of them, including the base-class fields, onto another FileInfo.
 */
package chats;

import java.io.File;

public class FileInfo extends DataInfo {

    public File file = null;
    public String hash, filename, filepath, fileSize, rid, fileid, forwardhash, parentkey, fdescription;
    public boolean download = false;
    public long rowid, date;
    public short fileStatus;

    @Override
    public DataType getDataType() {
        return DataType.TYPE_FILE;
    }

    /**
     * Plain field assignments, so both instances end up pointing at the same File object. Callers
     * are expected to pass a fresh FileInfo to copy into.
     */
    public void copyTo(FileInfo info) {
        super.copyTo(info);
        info.file = file;
        info.hash = hash;
        info.filename = filename;
        info.filepath = filepath;
        info.fileSize = fileSize;
        info.rid = rid;
        info.fileid = fileid;
        info.forwardhash = forwardhash;
        info.parentkey = parentkey;
        info.fdescription = fdescription;
        info.download = download;
        info.rowid = rowid;
        info.date = date;
        info.fileStatus = fileStatus;
    }
}
