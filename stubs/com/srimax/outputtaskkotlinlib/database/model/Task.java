// Stand-in for the maker's task library (not on any registry): a task with its assignee and followers.
package com.srimax.outputtaskkotlinlib.database.model;

import java.util.ArrayList;

public class Task {

    private final long assignee_id;
    private final ArrayList<Followers> followers;

    public Task(long assignee_id, ArrayList<Followers> followers) {
        this.assignee_id = assignee_id;
        this.followers = followers;
    }

    public long getAssignee_id() {
        return assignee_id;
    }

    public ArrayList<Followers> getAllFollowers() {
        return followers;
    }
}
