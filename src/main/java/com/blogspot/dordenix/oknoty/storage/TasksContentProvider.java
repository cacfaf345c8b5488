/*
 * Exposes the in-memory task storage through the Android content provider interface at two URIs:
 * the tasks collection and a single task addressed by a numeric id. Each data entry point first
 * loads the storage from persistence if it is empty, then routes on the URI matcher code. Inserts
 * and updates receive a task serialized as one blob under KEY_CONTENT_TASK. Queries flatten tasks
 * into MatrixCursor rows whose column order must match ContentFacade.cursorRowToTask. Changes are
 * written back with save, and inserts and single deletes also call removeObsoleteIfAllowed first.
 */
package com.blogspot.dordenix.oknoty.storage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.blogspot.dordenix.oknoty.storage.dto.Task;
import com.blogspot.dordenix.oknoty.utils.ClassSerializer;
import com.blogspot.dordenix.oknoty.utils.Logger;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** Content provider for full or partial sharing all tasks data.
 * Supports creation new task, removing task, updating info about one task,
 * load all information about all tasks. */
public class TasksContentProvider extends ContentProvider {

  @Override
  public boolean onCreate() {
    // Returns true without loading anything; storage is filled lazily by the first call that needs
    // it.
    return true;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    loadIfNeeded();
    int result;
    switch (URI_MATCHER.match(uri)) {
      case URI_TASKS:
        tasksStorage.load(getAppCtx()); // Deleting the whole collection reloads the storage
        // Reporting 0 skips the pruning and saving below, so the reloaded data is not written
        // back.
        result = 0;
        break;
      case URI_TASK_ID:
        // The last path segment is the id; the result is 1 only when the storage reports the task
        // removed.
        result = tasksStorage.remove(uri.getLastPathSegment()) ? 1 : 0;
        break;
      default:
        Logger.error("TasksContentProvider::delete - Wrong URI: " + uri, getAppCtx());
        throw new IllegalArgumentException("Wrong URI: " + uri);
    }
    // Only an actual removal prunes obsolete tasks and saves.
    if (result > 0) {
      tasksStorage.removeObsoleteIfAllowed(getAppCtx());
      tasksStorage.save(getAppCtx());
    }
    return result;
  }

  @Override
  public String getType(Uri uri) {
    // The dir type is used for the collection and the item type for one task; an unknown URI
    // yields null instead of an exception.
    switch (URI_MATCHER.match(uri)) {
      case URI_TASKS:
        return TASKS_CONTENT_TYPE;
      case URI_TASK_ID:
        return TASK_CONTENT_TYPE;
      default:
        Logger.error("TasksContentProvider::getType - Wrong type, URI: " + uri, getAppCtx());
        return null;
    }
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    if (URI_MATCHER.match(uri) != URI_TASKS) {
      Logger.error("TasksContentProvider::insert - Wrong URI: " + uri, getAppCtx());
      throw new IllegalArgumentException("Wrong URI: " + uri);
    }
    // The id comes from the deserialized task, not from the URI, and the result URI is built
    // before the storage is touched.
    byte[] taskByteData = values.getAsByteArray(KEY_CONTENT_TASK);
    Task task = new ClassSerializer<Task>().fromBytes(taskByteData);
    Uri resultUri = TASK_CONTENT_URI.buildUpon().appendEncodedPath(task.getId()).build();
    // Process storage
    loadIfNeeded();
    // Pruning and saving happen only when add reports the storage changed, so an add that changes
    // nothing writes nothing.
    boolean changed = tasksStorage.add(task);
    if (changed) {
      tasksStorage.removeObsoleteIfAllowed(getAppCtx());
      tasksStorage.save(getAppCtx());
    }
    return resultUri;
  }

  /**
   * Synchronized so that only one thread at a time checks and loads; an empty storage is loaded
   * again on each call, including one whose saved data holds no tasks.
   */
  synchronized void loadIfNeeded() {
    if (tasksStorage.isEmpty()) tasksStorage.load(getAppCtx());
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {
    loadIfNeeded();
    switch (URI_MATCHER.match(uri)) {
      case URI_TASKS: {
        List<Task> taskList = tasksStorage.getAll();
        // Sorting with TASK_COMPARATOR sets the order in which getAll callers receive tasks.
        Collections.sort(taskList, TASK_COMPARATOR);
        MatrixCursor cursor = new MatrixCursor(Task.COLUMN_NAMES);
        for (Task task : taskList) taskToCursor(task, cursor);
        return cursor;
      }
      case URI_TASK_ID: {
        String taskId = uri.getLastPathSegment();
        Task task = tasksStorage.getOne(taskId);
        MatrixCursor cursor = new MatrixCursor(Task.COLUMN_NAMES);
        // An unknown id gives a null task, which taskToCursor logs, so an empty cursor is
        // returned.
        taskToCursor(task, cursor);
        return cursor;
      }
      default:
        Logger.error("TasksContentProvider::query - Wrong URI: " + uri, getAppCtx());
        throw new IllegalArgumentException("Wrong URI: " + uri);
    }
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    loadIfNeeded();
    if (URI_MATCHER.match(uri) != URI_TASK_ID) {
      Logger.error("TasksContentProvider::update - Wrong URI: " + uri, getAppCtx());
      throw new IllegalArgumentException("Wrong URI: " + uri);
    }
    byte[] taskByteData = values.getAsByteArray(KEY_CONTENT_TASK);
    Task task = new ClassSerializer<Task>().fromBytes(taskByteData);
    // The storage is saved unconditionally and 1 is returned whatever replace did.
    tasksStorage.replace(task);
    tasksStorage.save(getAppCtx());
    return 1;
  }

  void taskToCursor(Task task, MatrixCursor cursor) {
    if (task != null) {
      MatrixCursor.RowBuilder rowBuilder = cursor.newRow();
      // Column 0 is a counter taken from the cursor's row count; the columns that follow must stay
      // in the same order as the reads in cursorRowToTask.
      rowBuilder.add(cursor.getCount() + 1);
      rowBuilder.add(task.getId());
      rowBuilder.add(calendarSerializer.toBytes(task.getCreatedTime()));
      rowBuilder.add(calendarSerializer.toBytes(task.getNotifyTime()));
      // Nullable values are added as null here and read back as 0 by the facade.
      rowBuilder.add(task.getRepeatUnits());
      rowBuilder.add(task.getRepeatInterval());
      rowBuilder.add(task.isCompleted() ? 1 : 0);
      rowBuilder.add(task.getTodo());
      rowBuilder.add(task.getOriginalPhrase());
      rowBuilder.add(task.getColorArgb());
      rowBuilder.add(calendarSerializer.toBytes(task.getLastNotifyTime()));
      rowBuilder.add(task.getCustomMelody());
      rowBuilder.add(task.isVoiceEnabled() ? 1 : 0);
    } else {
      Logger.error("TasksContentProvider::taskToCursor - Unexpected null task!", getAppCtx());
    }
  }

  public static String generateUniqueId() {
    // Current time in milliseconds as a decimal string, which fits the numeric URI pattern; two
    // calls within the same millisecond return the same id.
    return String.valueOf(Math.abs(System.currentTimeMillis()));
  }

  Context getAppCtx() {
    Context context = getContext();
    // Null before the provider is attached to a context; callers such as Logger then receive null.
    if (context == null) return null;
    return context.getApplicationContext();
  }

  //
  // Constants
  //

  private static final String AUTHORITY = "com.blogspot.dordenix.oknoty";

  // Codes returned by the URI matcher
  private static final int URI_TASKS = 1;
  private static final int URI_TASK_ID = 2;

  private static final String TASKS_PATH = "tasks";

  /**
   * Collection URI; a single task is this URI followed by a slash and its id.
   */
  public static final Uri TASK_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TASKS_PATH);

  private static final String TASKS_CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.blogspot.dordenix"
      + ".oknoty.tasks";

  private static final String TASK_CONTENT_TYPE = "vnd.android.cursor.item/vnd.com.blogspot"
      + ".dordenix.oknoty.tasks";

  /**
   * ContentValues key under which the whole serialized Task travels in insert and update.
   */
  public static final String KEY_CONTENT_TASK = "taskBinary";

  /**
   * Each task gets a sort key: its notify time, or its created time plus 10 years if it has none,
   * or its created time plus 20 years if it is completed, which overrides any notify time. Tasks
   * with a reminder therefore tend to come first, then those without, then completed ones. For
   * example, a task created at time C with no notify time sorts at C plus 10 years, after any
   * reminder set before that.
   */
  public static final Comparator<Task> TASK_COMPARATOR = new Comparator<Task>() {
    @Override
    public int compare(Task t1, Task t2) {
      Calendar t1Time = t1.getNotifyTime();
      if (t1Time == null) {
        t1Time = t1.getCreatedTime();
        t1Time.add(Calendar.YEAR, 10);
      }
      int completedCount = 0;
      if (t1.isCompleted()) {
        t1Time = t1.getCreatedTime();
        t1Time.add(Calendar.YEAR, 20);
        completedCount = 1;
      }
      Calendar t2Time = t2.getNotifyTime();
      if (t2Time == null) {
        t2Time = t2.getCreatedTime();
        t2Time.add(Calendar.YEAR, 10);
      }
      if (t2.isCompleted()) {
        t2Time = t2.getCreatedTime();
        t2Time.add(Calendar.YEAR, 20);
        ++completedCount;
      }
      // Two completed tasks are ordered in reverse
      return completedCount == 2 ? -t1Time.compareTo(t2Time) : t1Time.compareTo(t2Time);
    }
  };

  private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
  /**
   * In-memory copy of all tasks held by this provider instance, filled lazily by loadIfNeeded.
   */
  private final TasksStorage tasksStorage = new TasksStorage();
  private final ClassSerializer<Calendar> calendarSerializer = new ClassSerializer<Calendar>();

  static {
    URI_MATCHER.addURI(AUTHORITY, TASKS_PATH, URI_TASKS);
    // The # wildcard matches only numeric segments, so ids must be digit strings like those
    // generateUniqueId produces.
    URI_MATCHER.addURI(AUTHORITY, TASKS_PATH + "/#", URI_TASK_ID);
  }

}
