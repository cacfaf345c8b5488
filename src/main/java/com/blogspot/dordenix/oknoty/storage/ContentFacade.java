/*
 * Wraps the task content provider so callers can read and write Task objects as if it were a local
 * database. Writes send the whole task serialized into one blob under KEY_CONTENT_TASK. They are
 * addressed to the tasks collection URI or to that URI with the task id appended. Reads turn each
 * cursor row back into a Task field by field, and resolver results that signal failure are only
 * logged, leaving callers with an empty list, null or nothing.
 */
package com.blogspot.dordenix.oknoty.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.blogspot.dordenix.oknoty.storage.dto.Task;
import com.blogspot.dordenix.oknoty.utils.ClassSerializer;
import com.blogspot.dordenix.oknoty.utils.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** For fast usage of content provider as ordinary local database. */
public class ContentFacade {

  private final Context ctx;

  public ContentFacade(Context ctx) {
    // Keeps the application context, so the facade does not hold on to a shorter-lived context
    // such as an activity.
    this.ctx = ctx.getApplicationContext();
  }

  public List<Task> getAll() {
    Cursor tasksCursor = ctx.getContentResolver()
        .query(TasksContentProvider.TASK_CONTENT_URI, null, null, null, null);
    // A null cursor is logged and yields an empty list rather than null; rows arrive in the order
    // the provider sorted them.
    if (tasksCursor == null) Logger.error("ContentFacade::getAll, cursor is null!", ctx);
    List<Task> result = new ArrayList<Task>();
    if (tasksCursor != null) {
      if (tasksCursor.moveToFirst()) {
        do {
          result.add(cursorRowToTask(tasksCursor));
        } while (tasksCursor.moveToNext());
      }
      // Closed only after every row has been copied into a Task, so the returned list does not
      // depend on the cursor.
      tasksCursor.close();
    }
    return result;
  }

  public Task getOne(String id) {
    Uri uri = appendId(TasksContentProvider.TASK_CONTENT_URI, id);
    Cursor tasksCursor = ctx.getContentResolver().query(uri, null, null, null, null);
    if (tasksCursor == null) Logger.error("ContentFacade::getOne, cursor is null!", ctx);
    Task result = null;
    if (tasksCursor != null) {
      // With no matching row, for example an unknown id, the result stays null.
      if (tasksCursor.moveToFirst()) result = cursorRowToTask(tasksCursor);
      tasksCursor.close();
    }
    return result;
  }

  public void add(Task task) {
    ClassSerializer<Task> taskSerializer = new ClassSerializer<Task>();
    ContentValues cv = new ContentValues();
    // Only the serialized task is sent; the provider reads the id from inside the task to build
    // the URI it returns.
    cv.put(TasksContentProvider.KEY_CONTENT_TASK, taskSerializer.toBytes(task));
    Uri resultUri = ctx.getContentResolver()
        .insert(TasksContentProvider.TASK_CONTENT_URI, cv);
    if (resultUri == null) Logger.error("ContentFacade::add, insert result is null!", ctx);
  }

  public void replace(Task task) {
    ClassSerializer<Task> taskSerializer = new ClassSerializer<Task>();
    ContentValues cv = new ContentValues();
    cv.put(TasksContentProvider.KEY_CONTENT_TASK, taskSerializer.toBytes(task));
    // The id goes into the path, and the provider matches only numeric path segments, so a
    // non-numeric id is rejected there.
    Uri uri = appendId(TasksContentProvider.TASK_CONTENT_URI, task.getId());
    int updateResult = ctx.getContentResolver().update(uri, cv, null, null);
    if (updateResult == -1) Logger.error("ContentFacade::replace, update result is -1!", ctx);
  }

  public void remove(String id) {
    Uri uri = appendId(TasksContentProvider.TASK_CONTENT_URI, id);
    int deleteResult = ctx.getContentResolver().delete(uri, null, null);
    if (deleteResult == -1) Logger.error("ContentFacade::remove, delete result is -1!", ctx);
  }

  public void reloadDatabase() {
    // Deleting the collection URI makes the provider reload its storage instead of removing tasks,
    // and it reports 0.
    int deleteResult = ctx.getContentResolver().delete(
        TasksContentProvider.TASK_CONTENT_URI, null, null);
    if (deleteResult == -1) Logger.error("ContentFacade::reloadDatabase, delete result is -1!", ctx);
  }

  /**
   * Column 0 holds a row counter and is not read; fields start at index 1.
   */
  Task cursorRowToTask(Cursor cursor) {
    // Column indices follow the row layout written by TasksContentProvider.taskToCursor
    Task task = new Task();
    task.setId(cursor.getString(1));
    task.setCreatedTime(calendarSerializer.fromBytes(cursor.getBlob(2)));
    task.setNotifyTime(calendarSerializer.fromBytes(cursor.getBlob(3)));
    task.setRepeatUnits(cursor.getInt(4));
    // A null written by taskToCursor reads back as 0 from the MatrixCursor, so 0 is turned back
    // into null here and below; a real 0 also becomes null, e.g. colour 0x00000000 reads as no
    // colour.
    if (task.getRepeatUnits() == 0) task.setRepeatUnits(null);
    task.setRepeatInterval(cursor.getInt(5));
    if (task.getRepeatInterval() == 0) task.setRepeatInterval(null);
    task.setPureCompleted(cursor.getInt(6) == 1);
    task.setTodo(cursor.getString(7));
    task.setOriginalPhrase(cursor.getString(8));
    task.setColorArgb(cursor.getInt(9));
    if (task.getColorArgb() == 0) task.setColorArgb(null);
    task.setLastNotifyTime(calendarSerializer.fromBytes(cursor.getBlob(10)));
    task.setCustomMelody(cursor.getString(11));
    task.setVoiceEnabled(cursor.getInt(12) == 1);
    return task;
  }

  Uri appendId(Uri uri, String id) {
    // appendEncodedPath inserts the id unescaped, so it must already be a valid path segment, such
    // as a decimal string.
    return uri.buildUpon().appendEncodedPath(id).build();
  }

  /**
   * Used for the three Calendar blob columns, which the provider writes with its own Calendar
   * serializer.
   */
  private final ClassSerializer<Calendar> calendarSerializer = new ClassSerializer<Calendar>();

}
