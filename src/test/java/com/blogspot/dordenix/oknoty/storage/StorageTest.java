/*
 * Tests task persistence. Changes made through ContentFacade must be seen by a fresh TasksStorage
 * loaded from the same context. It also checks that TasksStorage refuses a second task with the
 * same content, and that it still reads a file written as a ConcurrentHashMap of Task.
 */
package com.blogspot.dordenix.oknoty.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.blogspot.dordenix.oknoty.storage.dto.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ObjectOutputStream;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a task due the given number of hours ahead, repeating every 2 hours and carrying a
     * fixed colour. Only the id and the text vary between calls.
     */
    static Task task(String id, String todo, int hoursAhead) {
        Task task = new Task();
        task.setId(id);
        task.setTodo(todo);
        task.setCreatedTime(Calendar.getInstance());
        Calendar time = Calendar.getInstance();
        time.add(Calendar.HOUR_OF_DAY, hoursAhead);
        task.setNotifyTime(time);
        task.setRepeatUnits(Calendar.HOUR_OF_DAY);
        task.setRepeatInterval(2);
        task.setColorArgb(0xFF3F51B5);
        return task;
    }

    /**
     * A new instance has nothing cached, so its list comes only from what load reads back for this
     * context.
     */
    private List<Task> loadedByNewStorage() {
        TasksStorage storage = new TasksStorage();
        storage.load(context);
        return storage.getAll();
    }

    @Test
    public void tasksGoThroughProviderToFileAndBack() {
        ContentFacade db = new ContentFacade(context);
        db.add(task("100", "Позвонить маме", 5));
        db.add(task("200", "Купить хлеб", 1));

        List<Task> all = db.getAll();
        assertEquals(2, all.size());
        // TASK_COMPARATOR puts the earlier time first
        assertEquals("Купить хлеб", all.get(0).getTodo());
        // A task read back by id keeps the repeat interval and colour it was stored with.
        Task one = db.getOne("100");
        assertEquals("Позвонить маме", one.getTodo());
        assertEquals(Integer.valueOf(2), one.getRepeatInterval());
        assertEquals(Integer.valueOf(0xFF3F51B5), one.getColorArgb());
        assertEquals(2, loadedByNewStorage().size());

        one.setTodo("Позвонить папе");
        // replace finds the stored task by the id already set on the edited object.
        db.replace(one);
        db.remove("200");
        List<Task> reloaded = loadedByNewStorage();
        assertEquals(1, reloaded.size());
        assertEquals("Позвонить папе", reloaded.get(0).getTodo());
        // A removed id reads back as null.
        assertNull(db.getOne("200"));
    }

    @Test
    public void sameContentIsNotAddedTwice() {
        TasksStorage storage = new TasksStorage();
        assertTrue(storage.add(task("1", "Полить цветы", 3)));
        Task copy = task("2", "Полить цветы", 3);
        // The copy is given the stored task's exact notify time, because two calls to
        // Calendar.getInstance can differ by milliseconds. With the same text and time it is
        // refused, even though its id differs.
        copy.setNotifyTime(storage.getOne("1").getNotifyTime());
        assertEquals(false, storage.add(copy));
    }

    @Test
    public void oldFormatMapOfTaskStillLoads() throws Exception {
        ConcurrentHashMap<String, Task> old = new ConcurrentHashMap<String, Task>();
        old.put("7", task("7", "Старая задача", 2));
        // Writes a map from id to Task straight under the name tasks.dat, so that load has to
        // accept this older shape.
        ObjectOutputStream os = new ObjectOutputStream(context.openFileOutput("tasks.dat", Context.MODE_PRIVATE));
        os.writeObject(old);
        os.close();

        List<Task> loaded = loadedByNewStorage();
        assertEquals(1, loaded.size());
        assertEquals("Старая задача", loaded.get(0).getTodo());
    }
}
