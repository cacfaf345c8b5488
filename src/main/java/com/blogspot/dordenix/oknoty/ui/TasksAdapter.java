package com.blogspot.dordenix.oknoty.ui;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.blogspot.dordenix.oknoty.R;
import com.blogspot.dordenix.oknoty.executor.Exe;
import com.blogspot.dordenix.oknoty.storage.ContentFacade;
import com.blogspot.dordenix.oknoty.storage.dto.Task;
import com.blogspot.dordenix.oknoty.ui.notification.NotiUtils;
import com.blogspot.dordenix.oknoty.utils.Pref;
import com.blogspot.dordenix.oknoty.utils.TimeUtils;

import java.util.Calendar;
import java.util.List;

public final class TasksAdapter extends ArrayAdapter<Task> {

    /**
     * Called from the checkbox click handler after the task's completed flag and created time have
     * been changed in memory, but before the Exe job that stores it is started.
     */
    public static interface TaskCompletedStateChangedListener {
        void onTaskCompletedStateChanged(Task task, TasksAdapter adapter);
    }

    final LayoutInflater inflater;
    final TaskCompletedStateChangedListener listener;

    /**
     * These colors are looked up once per adapter. transparentGreyColor is the same in both themes
     * and fills dividers and the color label of tasks without a color.
     */
    final int overdueColor;
    final int textColor;
    final int secondaryTextColor;
    final int transparentGreyColor;

    public TasksAdapter(Context context, int viewResourceId, List<Task> objects,
                        TaskCompletedStateChangedListener listener) {
        super(context, viewResourceId, objects);

        this.listener = listener;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The theme is read only here, so a theme change shows only in an adapter created
        // afterwards.
        final boolean darkTheme = Pref.DARK_THEME.getAsBoolOrFalse(context);

        overdueColor = getContext().getResources().getColor(darkTheme ? R.color.red_dr : R.color.red);
        textColor = getContext().getResources().getColor(darkTheme ? R.color.text_color_dr : R.color.text_color_li);
        secondaryTextColor = getContext().getResources().getColor(darkTheme ? R.color.secondary_text_color_dr
                : R.color.secondary_text_color_li);
        transparentGreyColor = getContext().getResources().getColor(R.color.transparent_gray_60);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is; otherwise list_item_task is inflated without attaching
        // it, because the list attaches the returned view itself.
        View rowView = convertView;
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.list_item_task, parent, false);
        }

        ViewHolder holder;
        // A holder is created exactly when the row was freshly inflated, so a recycled row always
        // already carries its holder as its tag.
        if (convertView == null) {
            holder = new ViewHolder();

            holder.checkBox = (CheckBox) rowView.findViewById(R.id.check_box);
            holder.colorLabel = (LinearLayout) rowView.findViewById(R.id.color_label);
            holder.todo = (TextView) rowView.findViewById(R.id.todo);
            holder.dateTime = (TextView) rowView.findViewById(R.id.noty_date_time);
            holder.repeat = (TextView) rowView.findViewById(R.id.noty_repeat);

            holder.itemId = (LinearLayout) rowView.findViewById(R.id.item_id);
            holder.headerId = (TextView) rowView.findViewById(R.id.header_id);
            holder.divider = (LinearLayout)rowView.findViewById(R.id.dividerId);

            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        final Task task = getItem(position);

        final boolean isHeader = task.getId() == null;
        if (isHeader) {
            holder.headerId.setVisibility(View.VISIBLE);
            holder.itemId.setVisibility(View.GONE);

            holder.headerId.setText(task.getTodo());
            // Alpha is reset because a recycled row may come from a completed task drawn at 0.4.
            rowView.setAlpha(1f);
        } else {
            // hide the divider in the last item before the next header (or the end of the list)
            final boolean lastInGroup = position >= getCount() - 1 || getItem(position + 1).getId() == null;
            // Example: for items [header, A, B, header, C], A shows its divider, B hides it
            // because the next item is a header, and C hides it because it is last.
            holder.divider.setVisibility(lastInGroup ? View.GONE : View.VISIBLE);

            if (!lastInGroup) {
                // semitransparent color to fit different themes
                holder.divider.setBackgroundColor(transparentGreyColor);
            }

            holder.headerId.setVisibility(View.GONE);
            holder.itemId.setVisibility(View.VISIBLE);

            // The change is handled through a click listener, so this programmatic setChecked on a
            // recycled row does not start the save logic.
            holder.checkBox.setChecked(task.isCompleted());
            // The listener is replaced on every bind, so it captures the task now at this position
            // rather than the one the recycled row showed before.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    if (task.getId() == null) {
                        // this is header row
                        return;
                    }

                    final CheckBox cb = (CheckBox) view;
                    // The flag is flipped from the task's own state, not read from the checkbox,
                    // and the box is then set to match it.
                    task.setCompleted( ! task.isCompleted() );
                    cb.setChecked( task.isCompleted() );

                    final Calendar now = Calendar.getInstance();
                    // The created time is overwritten with the moment of toggling.
                    task.setCreatedTime(now);

                    listener.onTaskCompletedStateChanged(task, TasksAdapter.this);

                    // save task and cancel its notification async
                    new Exe(new com.blogspot.dordenix.oknoty.executor.Task() {
                        @Override public void runTask() throws Throwable {
                            final ContentFacade cf = new ContentFacade(TasksAdapter.this.getContext());
                            cf.replace(task);
                            TasksAdapter.this.cancelNotification(task);

                            NotiUtils.scheduleWakeUpAsync(TasksAdapter.this.getContext());
                        }
                    }).execute();
                }
            });

            // set color label
            if (task.getColorArgb() == null) {
                // semitransparent color to fit different themes
                holder.colorLabel.setBackgroundColor(transparentGreyColor);
            } else {
                // The task's boxed color value is used directly as an ARGB int.
                holder.colorLabel.setBackgroundColor(task.getColorArgb());
            }

            // highlight overdue
            final boolean overdueTask = task.isOverdue();

            // set todo text
            holder.todo.setText(task.getTodo());

            // todo text color
            if (overdueTask) {
                // The same overdue flag also turns the date and repeat lines red below.
                holder.todo.setTextColor(overdueColor);
            } else {
                holder.todo.setTextColor(textColor);
            }

            // add/remove strikethrough for completed tasks
            if (task.isCompleted()) {
                // Strike-through is added with OR and removed with AND NOT, so other paint flags
                // stay as they are. Both branches are needed because a recycled row may still
                // carry the flag from another task.
                holder.todo.setPaintFlags(holder.todo.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                holder.dateTime.setPaintFlags(holder.dateTime.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                holder.repeat.setPaintFlags(holder.repeat.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                // Completed task rows are faded to 40% opacity.
                rowView.setAlpha(.4f);
            } else {
                holder.todo.setPaintFlags(holder.todo.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                holder.dateTime.setPaintFlags(holder.dateTime.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                holder.repeat.setPaintFlags(holder.repeat.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                rowView.setAlpha(1f);
            }

            // set date/time
            final Calendar cal = task.getNotifyTime();
            if (cal == null) {
                // A task without a notification time shows no_time in the secondary color and
                // never in the overdue color.
                holder.dateTime.setText(getContext().getString(R.string.no_time));
                holder.dateTime.setTextColor(secondaryTextColor);
            } else {
                final String date = TimeUtils.toUserFriendlyDdMmmOrYyyy(cal.get(Calendar.YEAR),
                        cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

                final String time = TimeUtils.toUserFriendlyHhMm(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));

                // The text is the date, the localized at word and the time, joined by single
                // spaces.
                String dateTime = date + " " + getContext().getString(R.string.at) + " " + time;
                holder.dateTime.setText(dateTime);
                if (overdueTask) {
                    holder.dateTime.setTextColor(overdueColor);
                } else {
                    holder.dateTime.setTextColor(secondaryTextColor);
                }
            }

            // set repeat interval
            if (task.getRepeatInterval() != null && task.getRepeatUnits() != null) {
                // Repeat text is built only when both interval and units are set: an interval of 2
                // gives "2 " followed by the unit word from TimeUtils.toStringUnit. Otherwise
                // no_repeat is shown.
                final int interval = task.getRepeatInterval();
                final String units = TimeUtils.toStringUnit(task.getRepeatUnits(), getContext());
                holder.repeat.setText(String.valueOf(interval) + " " + units);
            } else {
                holder.repeat.setText(R.string.no_repeat);
            }
            // Unlike the date line, the repeat line turns red for an overdue task even when it
            // reads no_repeat.
            if (overdueTask) {
                holder.repeat.setTextColor(overdueColor);
            } else {
                holder.repeat.setTextColor(secondaryTextColor);
            }
        }

        return rowView;
    }

    /**
     * Cancels the notification whose id is the task id's hashCode, the id AlarmReceiver.notify
     * posts under. It also removes the "taskNotyShow" plus id preference that AlarmReceiver writes
     * when it shows a notification directly. It returns early when the adapter has no context, and
     * is called from the Exe job.
     */
    void cancelNotification(Task task) {
        final Context ctx = getContext();
        if (ctx == null) {
            return;
        }

        final Context appContext = ctx.getApplicationContext();

        final NotificationManager manager = (NotificationManager) appContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(task.getId().hashCode());

        Pref.removeCustom(appContext, "taskNotyShow" + task.getId());
    }

    /**
     * Caches the row's child views in the row tag, so getView looks each one up only once per
     * inflated row.
     */
    static class ViewHolder {
        public TextView headerId = null;
        public LinearLayout itemId = null;

        public TextView repeat = null;
        public TextView dateTime = null;
        public TextView todo = null;
        public CheckBox checkBox = null;
        public LinearLayout colorLabel = null;
        public LinearLayout divider = null;
    }

}
