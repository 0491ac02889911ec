// Stand-in for the maker's task library (not on any registry): a task follower, a user ("U"), department ("D") or chat room ("R").
package com.srimax.outputtaskkotlinlib.database.model;

public class Followers {

    private final String type;
    private final long user_id;
    private final String key;

    public Followers(String type, long user_id, String key) {
        this.type = type;
        this.user_id = user_id;
        this.key = key;
    }

    public boolean isUser() {
        return "U".equals(type);
    }

    public boolean isDepartment() {
        return "D".equals(type);
    }

    public boolean isChatRoom() {
        return "R".equals(type);
    }

    public long getUser_id() {
        return user_id;
    }

    public String getKey() {
        return key;
    }
}
