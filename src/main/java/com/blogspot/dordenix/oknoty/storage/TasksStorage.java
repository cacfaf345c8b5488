/*
 * Holds the app's tasks in two concurrent maps keyed by id: live tasks, and recently removed ones
 * marked by the NOT_EXISTING_COLOR color, a completed flag and a created time reset at removal.
 * save merges removed tasks into the live map, writes it as a Task2 map to tasks.dat, copies that
 * file to tasks2.dat and splits the marked tasks back out. load reverses this, falling back to the
 * copy and to a plain Task map when needed. exportAll and importAll use a backup on external
 * storage, read through a class-filtering stream. Every public method except isEmpty locks on the
 * class object, so all instances share one lock, and the package-private helpers rely on their
 * callers holding it.
 */
package com.blogspot.dordenix.oknoty.storage;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.blogspot.dordenix.oknoty.storage.dto.Task;
import com.blogspot.dordenix.oknoty.storage.dto.Task2;
import com.blogspot.dordenix.oknoty.utils.Logger;
import com.blogspot.dordenix.oknoty.utils.Pref;
import com.blogspot.dordenix.oknoty.utils.TimeUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Storage class.
 * Contains tasks to be alerted.
 */
public class TasksStorage {

    /**
     * A task whose color equals this sentinel is treated as removed by splitDeletedFromNormal, so
     * removed tasks survive a save and load inside the single map that is written.
     */
    public static final int NOT_EXISTING_COLOR = -123456789;
    private final ConcurrentHashMap<String, Task> tasks =  new ConcurrentHashMap<String, Task>();
    /**
     * Removed tasks kept for a while so that a task re-added with the same content can be linked
     * back to its old id; pruned by cleanOldDeleted.
     */
    private final ConcurrentHashMap<String, Task> removedTasks =  new ConcurrentHashMap<String, Task>();

    /**
     * Replaces both maps from tasks.dat, or from tasks2.dat if anything goes wrong with the main
     * file; other I/O or class errors are logged and rethrown unchecked.
     */
    public void load(Context context) {
        synchronized (TasksStorage.class) {
            ObjectInputStream is = null;
            try {
                Object loaded;
                try {
                    is = new ObjectInputStream(context.openFileInput("tasks.dat"));
                    loaded = is.readObject();
                } catch (Exception e) {
                    // main file is missing or unreadable, use its copy
                    if (is != null) {
                        // Closes the half-read stream before the copy is opened.
                        is.close();
                    }
                    is = new ObjectInputStream(context.openFileInput("tasks2.dat"));
                    loaded = is.readObject();
                }
                try {
                    // A file holding old Task objects fails inside the conversion when an entry is
                    // cast to Task2, and control moves to the old-format branch.
                    fromNewFormat((ConcurrentHashMap<String, Task2>) loaded);
                    // The written map holds removed tasks too, because save merged them, so they
                    // are moved back out by their marker color.
                    splitDeletedFromNormal();
                } catch(Throwable th) {
                    Logger.error("TasksStorage::load, New format exception: " + th.getMessage(), context);
                    ConcurrentHashMap<String, Task> oldFormatTasks = (ConcurrentHashMap<String, Task>) loaded;
                    tasks.clear();
                    removedTasks.clear();
                    tasks.putAll(oldFormatTasks);
                    splitDeletedFromNormal();
                }
            } catch (FileNotFoundException e) {
                Logger.error("TasksStorage::load, FileNotFoundException: " + e.getMessage(), context);
            } catch (IOException | ClassNotFoundException e) {
                Logger.error("TasksStorage::load, Exception: " + e.getMessage(), context);
                throw new RuntimeException(e);
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        Logger.error("TasksStorage::load, Exception: " + e.getMessage(), context);
                        throw new RuntimeException(e);
                    }
                }
            }
        }
    }

    public boolean isEmpty() {
        return tasks.isEmpty();
    }

    /**
     * The order matters: merging before the write puts removed tasks in the file, and splitting
     * afterwards restores the two in-memory maps.
     */
    public void save(Context context) {
        synchronized(TasksStorage.class) {
            ObjectOutputStream os = null;
            try {
                os = new ObjectOutputStream(context.openFileOutput("tasks.dat", Context.MODE_PRIVATE));
                mergeDeletedToNormal();
                os.writeObject(toNewFormat());
                os.flush();
                splitDeletedFromNormal();
                // Closed before copying so the copy sees the complete file; the second close in
                // finally is ignored.
                os.close();
                copyFile(new File(context.getFilesDir() + File.separator + "tasks.dat"),
                        new File(context.getFilesDir() + File.separator + "tasks2.dat"));
            } catch (IOException e) {
                Logger.error("TasksStorage::save, Exception: " + e.getMessage(), context);
                throw new RuntimeException(e);
            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Reloads from the private file first, so the backup holds what was last saved; since load
     * splits removed tasks out and toNewFormat reads only the live map, only live tasks are
     * exported.
     */
    public boolean exportAll(Context context) {
        synchronized (TasksStorage.class) {
            load(context);
            ObjectOutputStream os = null;
            try {
                os = new ObjectOutputStream(new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "okNoty.backup")));
                os.writeObject(toNewFormat());
                os.flush();
                return true;
            } catch (Throwable th) {
                Logger.error("TasksStorage::exportAll, Exception: " + th.getMessage(), context);
            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        Logger.error("TasksStorage::exportAll, Exception: " + e.getMessage(), context);
                        // A return in finally overrides the earlier return true, so a failing
                        // close reports false.
                        return false;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Reads the backup through BackupInputStream, replaces both maps, resets the imported tasks'
     * times and saves; any read failure is logged and returns false.
     */
    public boolean importAll(Context context, boolean backdateTasks) {
        synchronized (TasksStorage.class) {
            ObjectInputStream is = null;
            try {
                is = new BackupInputStream(new FileInputStream(new File(Environment.getExternalStorageDirectory(), "okNoty.backup")));
                Object imported = is.readObject();
                try {
                    fromNewFormat((ConcurrentHashMap<String, Task2>) imported);
                } catch(Throwable th) {
                    Logger.error("TasksStorage::importAll, new format exception: " + th.getMessage(), context);
                    ConcurrentHashMap<String, Task> oldFormatTasks = (ConcurrentHashMap<String, Task>) imported;
                    tasks.clear();
                    removedTasks.clear();
                    tasks.putAll(oldFormatTasks);
                }
            } catch (Throwable th) {
                Logger.error("TasksStorage::importAll, Exception: " + th.getMessage(), context);
                return false;
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        Logger.error("TasksStorage::importAll, Exception: " + e.getMessage(), context);
                        return false;
                    }
                }
            }
            // fix time
            Set<String> values = new HashSet<String>(tasks.keySet());
            // With backdating, ids are consecutive from the current time: at 1000 ms three tasks
            // get "1000", "1001" and "1002".
            Long id = Math.abs(System.currentTimeMillis());
            for (String key : values) {
                Task task = tasks.get(key);
                // Every imported task loses its last notify time, whether backdated or not.
                task.setLastNotifyTime(null);
                if (backdateTasks) {
                    tasks.remove(key);
                    task.setId(id.toString());
                    id++;
                    task.setOriginalPhrase(null);
                    task.setCreatedTime(TimeUtils.cal());
                    tasks.put(task.getId(), task);
                }
            }
            // The import is persisted at once; an I/O error in save is thrown as a
            // RuntimeException rather than returned as false.
            save(context);
            return true;
        }
    }

    /**
     * Returns a snapshot of live tasks only, so callers may remove while walking it.
     */
    public List<Task> getAll() {
        synchronized (TasksStorage.class) {
            return new ArrayList<Task>(tasks.values());
        }
    }

    /**
     * Falls back to findInDeleted, which turns the id of a removed task into the live task it was
     * relinked to.
     */
    public Task getOne(String id) {
        synchronized (TasksStorage.class) {
            Task task = tasks.get(id);
            if (task == null) {
                task = findInDeleted(id);
            }
            return task;
        }
    }

    /**
     * The relink runs even when the add is then refused; returns true only if no live task has the
     * same content and the id is free.
     */
    public boolean add(Task task) {
        synchronized (TasksStorage.class) {
            fixDeletedWithModifiedId(task);
            return (getTaskByContent(task) == null) && (tasks.putIfAbsent(task.getId(), task) == null);
        }
    }

    /**
     * A live task with the same content but another id is swapped out and its color, repeat,
     * melody and voice settings are carried over; otherwise the entry for the id is overwritten.
     */
    public void replace(Task task) {
        synchronized (TasksStorage.class) {
            Task existing = getTaskByContent(task);
            if (existing != null && !task.getId().equals(existing.getId())) {
                tasks.remove(existing.getId());
                tasks.put(task.getId(), task);
                // set existing settings to the new one
                task.setColorArgb(existing.getColorArgb());
                task.setRepeatUnits(existing.getRepeatUnits());
                task.setRepeatInterval(existing.getRepeatInterval());
                task.setCustomMelody(existing.getCustomMelody());
                task.setVoiceEnabled(existing.isVoiceEnabled());
            } else {
                tasks.put(task.getId(), task);
            }
        }
    }

    /**
     * Prunes expired removed entries first; a removed task is kept in removedTasks only if it has
     * a notify time, otherwise it is dropped outright.
     */
    public boolean remove(String id) {
        synchronized (TasksStorage.class) {
            cleanOldDeleted();
            Task removed = tasks.remove(id);
            if (removed != null && removed.getNotifyTime() != null) {
                removedTasks.put(id, removed);
                // Resetting the created time makes cleanOldDeleted's cutoffs count from the moment
                // of removal.
                removed.setCreatedTime(Calendar.getInstance());
                removed.setCompleted(true);
                removed.setColorArgb(NOT_EXISTING_COLOR);
            }
            return removed != null;
        }
    }

    /**
     * On an id clash the live task wins and the removed one is left out.
     */
    void mergeDeletedToNormal() {
        cleanOldDeleted();
        for (String id : removedTasks.keySet()) {
            Task task = removedTasks.get(id);
            if ((task != null) && (!tasks.containsKey(id))) {
                tasks.put(id, task);
            }
        }
    }

    /**
     * Removing from a ConcurrentHashMap while walking its key set is allowed; tasks with a null
     * color stay live.
     */
    void splitDeletedFromNormal() {
        removedTasks.clear();
        for (String key : tasks.keySet()) {
            Task task = tasks.get(key);
            if (task != null && task.getColorArgb() != null && task.getColorArgb().equals(NOT_EXISTING_COLOR)) {
                removedTasks.put(key, task);
                tasks.remove(key);
            }
        }
    }

    /**
     * Only a relinked entry (not completed) matches, and its original phrase holds the new live
     * id; if that task is gone, the stale entry is dropped and null returned.
     */
    Task findInDeleted(String id) {
        for (String key : removedTasks.keySet()) {
            Task task = removedTasks.get(key);
            if (task != null && !task.isCompleted() && id.equals(key)) {
                String btaskId = task.getOriginalPhrase();
                Task btask = tasks.get(btaskId);
                if (btask == null) {
                    removedTasks.remove(key);
                }
                return btask;
            }
        }
        return null;
    }

    /**
     * Reopens the first completed removed task with the same content and points it at the new id;
     * for example, if task A is removed and re-added as B, getOne of A returns B.
     */
    void fixDeletedWithModifiedId(Task task) {
        for (String key : removedTasks.keySet()) {
            Task remTask = removedTasks.get(key);
            if (remTask != null && remTask.isCompleted() && remTask.hasSameContent(task)) {
                remTask.setCompleted(false);
                remTask.setOriginalPhrase(task.getId());
                break;
            }
        }
    }

    /**
     * Relinked entries are kept longer than plain removed ones, so redirects through getOne keep
     * working for a while.
     */
    void cleanOldDeleted() {
        for (String key : removedTasks.keySet()) {
            Task task = removedTasks.get(key);
            if (task != null) {
                if (task.isCompleted()) {
                    // delete completed tasks older then one hour
                    Calendar hourAgo = TimeUtils.diffTime(0, -1);
                    if (task.getCreatedTime().before(hourAgo)) {
                        removedTasks.remove(key);
                    }
                } else {
                    // delete not completed tasks older then day
                    Calendar dayAgo = TimeUtils.diffTime(-24, 0);
                    if (task.getCreatedTime().before(dayAgo)) {
                        removedTasks.remove(key);
                    }
                }
            }
        }
    }

    /**
     * The count covers live tasks only, not removed ones.
     */
    public int removeAll() {
        synchronized (TasksStorage.class) {
            int size = tasks.size();
            tasks.clear();
            removedTasks.clear();
            return size;
        }
    }

    /**
     * Walks a snapshot so remove can change the map; the nested lock is reentrant. The change is
     * not saved here.
     */
    public void removeObsoleteIfAllowed(Context context) {
        synchronized (TasksStorage.class) {
            boolean removeObsolete = Pref.AUTODELETE_OBSOLETE.getAsBoolOrFalse(context);
            if (removeObsolete) {
                List<Task> all = getAll();
                for (Task task : all) {
                    if (task.isObsolete()) {
                        Log.d("OK_NOTY", "OBSOLETE! Removing... " + task.getTodo());
                        remove(task.getId());
                    }
                }
            }
        }
    }

    /**
     * Converts only the live map; save merges removed tasks in first, exportAll does not.
     */
    ConcurrentHashMap<String, Task2> toNewFormat() {
        ConcurrentHashMap<String, Task2> res = new ConcurrentHashMap<>(tasks.size());
        for (String key : tasks.keySet()) {
            Task task = tasks.get(key);
            Task2 task2 = new Task2(task);
            res.put(key, task2);
        }
        return res;
    }

    /**
     * The result is built in full before anything is cleared, so a failed conversion leaves both
     * maps untouched for the old-format fallback.
     */
    void fromNewFormat(ConcurrentHashMap<String, Task2> tasks2) {
        ConcurrentHashMap<String, Task> res = new ConcurrentHashMap<String, Task>(tasks2.size());
        for (String key : tasks2.keySet()) {
            Task2 task2 = tasks2.get(key);
            Task task = new Task(task2);
            res.put(key, task);
        }
        tasks.clear();
        removedTasks.clear();
        tasks.putAll(res);
    }

    /**
     * FileOutputStream truncates the destination, so the copy overwrites it from the start; errors
     * while closing are ignored.
     */
    void copyFile(File src, File dst) throws IOException {
        if (!dst.exists()) {
            dst.createNewFile();
        }
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
            outChannel.transferFrom(inChannel, 0, inChannel.size());
        } finally {
            if (outChannel != null) {
                try {
                    outChannel.close();
                } catch (IOException e) {}   // do nothing
            }
            if (inChannel != null) {
                try {
                    inChannel.close();
                } catch (IOException e) {}   // do nothing
            }
        }
    }

    /**
     * Returns the first live task whose content matches by Task.hasSameContent, or null; walks a
     * copy of the values.
     */
    Task getTaskByContent(Task etalon) {
        // check exactly the same task
        // check tasks with modified id, but content the same
        for (Task task : new ArrayList<Task>(tasks.values())) {
            if (etalon.hasSameContent(task)) {
                return task;
            }
        }
        return null;
    }

    /**
     * The backup lies on shared storage, where other apps can write: it is read with only the
     * classes a task map holds (the maps and their locks, numbers, calendars and time zones, and
     * the tasks), and any other class stops the read.
     */
    static final class BackupInputStream extends ObjectInputStream {
        BackupInputStream(InputStream in) throws IOException {
            super(in);
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            // an array is checked by its element class
            String name = desc.getName().replaceAll("^\\[+L?|;$", "");
            // The single letters are primitive array element types, left over after stripping.
            if (!name.matches("java\\.util\\..*|java\\.lang\\.(Number|Integer|Long|Boolean)|[BCDFIJSZ]"
                    + "|(sun\\.util\\.calendar|libcore\\.util)\\.ZoneInfo|com\\.blogspot\\.dordenix\\.oknoty\\.storage\\.dto\\..*")) {
                // InvalidClassException is an IOException, so importAll logs it and returns false.
                throw new InvalidClassException(desc.getName(), "not a class of a task backup");
            }
            return super.resolveClass(desc);
        }
    }
}
