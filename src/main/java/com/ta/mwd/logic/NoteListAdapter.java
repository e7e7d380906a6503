package com.ta.mwd.logic;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ta.mwd.R;
import com.ta.mwd.application.MwcApplication;
import com.ta.mwd.model.Note;
import com.ta.mwd.model.User;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Adapts a list of Note objects for a list view. Each row shows the author's name, the creation
 * date and the note text. getView inflates a fresh row on every call and does not reuse
 * convertView. The author name is built from the prefix, first name and last name, skipping any
 * that are null, and the date comes from dateStr.
 */
public class NoteListAdapter extends BaseAdapter {

    private final static String TAG = MwcApplication.get().TAG;
    private Context mContext;
    private LayoutInflater mInflater;
    private List<Note> noteList;


    /**
     * The note list is kept by reference, so the caller's later changes change what getCount and
     * getView return.
     */
    public NoteListAdapter(Context context, List<Note> list) {
        mContext = context;
        noteList = list;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return noteList.size();
    }

    @Override
    public Object getItem(int position) {
        return noteList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids are not stable if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = mInflater.inflate(R.layout.list_note, parent, false);

        TextView uName = rowView.findViewById(R.id.note_user_name);
        TextView noteDate = rowView.findViewById(R.id.note_date);
        TextView note = rowView.findViewById(R.id.note);

        Note item = (Note) getItem(position);
        if (item != null) {
            // With no user, the name view keeps whatever text the layout gives it.
            if (item.getUser() != null) {
                User user = item.getUser();
                // Parts are joined with single spaces, e.g. prefix "Dr", first "Ann", last "Lee"
                // gives "Dr Ann Lee"; if all three are null the name becomes "N/A".
                StringBuilder sb = new StringBuilder();
                if (user.getPrefix() != null) {
                    sb.append(user.getPrefix());
                    sb.append(" ");
                }
                if (user.getFirstName() != null) {
                    sb.append(user.getFirstName());
                    sb.append(" ");
                }
                if (user.getLastName() != null) {
                    sb.append(user.getLastName());
                }
                if (sb.length() == 0) {
                    sb.append("N/A");
                }
                if (sb.length() > 0) {
                    uName.setText(sb.toString());
                }
            }
            noteDate.setText(dateStr(item.getCreated()));
            note.setText(item.getNote());
        }
        return rowView;
    }

    /**
     * Formats a timestamp in milliseconds as a date in the device's default time zone, e.g.
     * 86400000 gives 1970-01-02 in UTC. A value of 0, or any formatting error, gives "N/A".
     */
    private String dateStr(long created) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String dateStr = "N/A";
        // SimpleDateFormat.format accepts a Number and reads it as epoch milliseconds, so the
        // boxed long can be passed directly.
        if (0L != created) {
            try {
                dateStr = dateFormat.format(created);
            } catch (Exception ex) {
            }
        }
        return dateStr;
    }
}
