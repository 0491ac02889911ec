package notes;

import srimax.outputmessenger.MyApplication;

/**
 * A plain note: a Notes row whose type is "".
 */
public class Notes extends Entry {

    public Notes(MyApplication app) {
        super(app);
    }
}
