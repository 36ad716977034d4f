/*
 * Binds stored messages to list rows, reusing recycled rows through a view holder kept in each
 * row's tag. Unseen messages are drawn bold, prefixed with [NEW] and given a highlighted
 * background, while seen ones are drawn plain. Drawing an unseen message that is more than two
 * minutes old also marks it seen, reports it to the application object and writes the change to
 * the database, so rendering has side effects.
 */
package za.co.evmevex.bullhorn_android.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import za.co.evmevex.bullhorn_android.BullhornApp;
import za.co.evmevex.bullhorn_android.R;
import za.co.evmevex.bullhorn_android.models.BullMessage;

public class BullMessageAdapter extends ArrayAdapter<BullMessage> {

    private String TAG = "BullMessageAdapter";

    private Context context;
    private List<BullMessage> messageList;
    private BullhornApp bullhorn;

    /**
     * The caller's list goes to the base class and is also kept here, so the position passed to
     * getView indexes the same items the base adapter counts. The context's application object
     * must be a BullhornApp or the cast throws.
     */
    public BullMessageAdapter(List<BullMessage> messages, Context ctx){
        super(ctx, R.layout.list_item_message, messages);
        messageList = messages;
        context = ctx;
        bullhorn = (BullhornApp) context.getApplicationContext();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolderMessage viewHolder;

        // A row is inflated only when no recycled one is offered, and the holder caches its three
        // child views so later binds skip findViewById.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_item_message, parent, false);

            viewHolder = new ViewHolderMessage();
            viewHolder.txtMessage = (TextView) convertView.findViewById(R.id.txt_message_text);
            viewHolder.txtTimestamp = (TextView) convertView.findViewById(R.id.txt_message_timestamp);
            viewHolder.relHolder = (RelativeLayout) convertView.findViewById(R.id.rel_holder);

            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolderMessage) convertView.getTag();
        }

        BullMessage message = messageList.get(position);
        viewHolder.txtTimestamp.setText(message.getMessageDateStr());

        Log.d(TAG, "Message is seen? " + message.getSeen());

        // Both branches set typeface, text and background because a recycled row keeps whatever
        // the previous message left on it.
        if(!message.getSeen()){
            viewHolder.txtMessage.setTypeface(null, Typeface.BOLD);
            viewHolder.txtTimestamp.setTypeface(null, Typeface.BOLD);
            viewHolder.txtMessage.setText("[NEW] " + message.getMessageText());
            viewHolder.relHolder.setBackgroundResource(R.drawable.list_item_new);

            // unseen messages older than two minutes are marked as read
            if(checkIfOld(message.getMessageDate())){
                // The row drawn on this pass still shows as new, and only the next bind of this
                // message draws it plain. The database row is matched by the message's local id.
                message.setSeen(true);
                bullhorn.markMessageAsRead(message);
                bullhorn.db.updateBullMessage(message);
            }
        }
        else {
            viewHolder.txtMessage.setTypeface(null, Typeface.NORMAL);
            viewHolder.txtTimestamp.setTypeface(null, Typeface.NORMAL);
            viewHolder.txtMessage.setText(message.getMessageText());
            viewHolder.relHolder.setBackgroundColor(context.getResources().getColor(R.color.list_item_background));
        }

        return convertView;
    }

    /**
     * Returns true when messageDate, which must not be null, is strictly before now minus 120
     * seconds: at 12:05:00 the cutoff is 12:03:00, so 12:02:59 counts as old but exactly 12:03:00
     * does not.
     */
    private boolean checkIfOld(Date messageDate){
        Calendar c = Calendar.getInstance();
        c.add(Calendar.SECOND,  -120);

        return(messageDate.compareTo(c.getTime())<0);
    }

    static class ViewHolderMessage {
        TextView txtTimestamp;
        TextView txtMessage;
        RelativeLayout relHolder;

        int position;
    }
}
