// Stand-in for the maker's task library (not on any registry): an in-memory registry of tasks by key.
package com.srimax.outputtaskkotlinlib;

import com.srimax.outputtaskkotlinlib.database.model.Task;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OutputTask {

    public static final Companion Companion = new Companion();

    private static final OutputTask instance = new OutputTask();

    private final Map<String, Task> tasks = new ConcurrentHashMap<String, Task>();

    public void addTask(String key, Task task) {
        tasks.put(key, task);
    }

    public Task getTask(String key) {
        return tasks.get(key);
    }

    public void clearAll() {
        tasks.clear();
    }

    public static final class Companion {
        public OutputTask getInstance() {
            return instance;
        }
    }
}
