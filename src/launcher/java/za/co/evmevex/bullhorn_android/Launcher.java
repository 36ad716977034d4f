/*
 * Runs the app headless under Robolectric as a console session: it points API calls at the URL
 * from the bullhorn.api property, launches through a Phone and prints the screen. Each input line
 * is split into a verb and arguments and acted on the current activity or the topmost showing
 * dialog. Phone.settle then runs whatever the action started before the screen is printed again.
 * Phone's back stack, Robolectric's list of shown dialogs and the notification manager are the
 * state that these steps share.
 */
package za.co.evmevex.bullhorn_android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start, with Robolectric as the host (README: "Run the app"). It points the app at the
 * API server named by -Dbullhorn.api (default: the stand-in on this machine), opens the launcher
 * activity and prints the screen; then each console line is a user's action, after which the
 * screen is printed again: "type <field id> <text>", "tap <view id or dialog button text>",
 * "row <n>", "back", "push <message_id> <text>" (GCM delivering a message), "launch" (the app's icon
 * or its notification tapped), "quit". The app's posted notifications are printed with the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void run() throws IOException {
        // This is set before the first launch, because ApiInterface reads API_URL on each call and
        // launching may already send requests.
        BullhornApp.API_URL = System.getProperty("bullhorn.api", "http://127.0.0.1:8765/api_v2");
        Phone phone = new Phone();
        phone.launch();
        print(phone);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // The loop ends at end of input or on "quit", and surrounding spaces are ignored.
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            // A limit of 3 keeps spaces in the text argument, so "type note hello there" gives
            // ["type", "note", "hello there"].
            String[] words = line.trim().split(" ", 3);
            Activity activity = phone.current();
            try {
                switch (words[0]) {
                    // Only the activity's own views are searched, not a dialog's. A missing text
                    // argument clears the field, and a view that is not an EditText throws
                    // ClassCastException, which the catch below reports.
                    case "type":
                        ((EditText) find(activity.getWindow().getDecorView(), words[1]))
                            .setText(words.length > 2 ? words[2] : "");
                        break;
                    case "tap":
                        // The whole rest of the line is taken so that button text with spaces
                        // works: "tap Sign up now" skips "tap" and one more character, then trims
                        // to "Sign up now".
                        tap(activity, line.trim().substring(4).trim());
                        break;
                    case "row":
                        // n is used both as the child index and as the adapter position, and
                        // ListView counts children from the first visible row. A word that is not
                        // a number throws NumberFormatException, which is caught below.
                        ListView list = (ListView) activity.findViewById(R.id.lst_inbox);
                        int n = Integer.parseInt(words[1]);
                        list.performItemClick(list.getChildAt(n), n, list.getItemIdAtPosition(n));
                        break;
                    case "back":
                        phone.back();
                        break;
                    case "push":
                        // The keys are the ones PushListenerService reads, and created_at uses the
                        // server's yyyy-MM-dd HH:mm:ss pattern with the current time.
                        Bundle data = new Bundle();
                        data.putString("message_id", words[1]);
                        data.putString("message", words.length > 2 ? words[2] : "");
                        data.putString("created_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                        phone.push(data);
                        break;
                    case "launch":
                        phone.launch();
                        break;
                    default:
                        System.out.println("Say: type <field id> <text> | tap <id or button text> | row <n> | back"
                            + " | push <message_id> <text> | launch | quit");
                }
            } catch (RuntimeException e) {
                // A failed command, such as an unknown id, a missing argument or a wrong cast, is
                // reported here and the session goes on. The screen is still printed.
                System.out.println("Cannot do that here: " + e);
            }
            // Settling after every command lets started services, opened activities and network
            // replies finish before the screen is shown.
            phone.settle();
            print(phone);
        }
    }

    private static void tap(Activity activity, String target) {
        // A showing dialog takes the tap in place of the activity beneath it.
        Dialog dialog = topDialog();
        View root = dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        View view = find(root, target);
        // A view that exists but has clicks turned off is reported rather than clicked.
        if (!view.isClickable()) {
            System.out.println("(" + target + " cannot be tapped now)");
        } else {
            view.performClick();
        }
    }

    /** A view by its id name, or else a button by its text. */
    private static View find(View root, String name) {
        // getIdentifier returns 0 when the app has no id resource of that name, and the search
        // then falls back to matching button text.
        int id = root.getResources().getIdentifier(name, "id", root.getContext().getPackageName());
        View byId = id != 0 ? root.findViewById(id) : null;
        View view = byId != null ? byId : findButton(root, name);
        if (view == null) {
            throw new IllegalArgumentException("no view " + name + " on screen");
        }
        return view;
    }

    /**
     * The search is depth-first in child order and matches button text case-insensitively, so the
     * first matching button wins.
     */
    private static View findButton(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equalsIgnoreCase(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findButton(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Dialog topDialog() {
        // The shown list can hold dialogs that have since closed. Walking it from the newest entry
        // backwards returns the most recent dialog that is still showing.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    private static void print(Phone phone) {
        Activity activity = phone.current();
        StringBuilder screen = new StringBuilder("\n=== ");
        if (activity == null) {
            screen.append("(the app has closed) ===\n");
        } else {
            screen.append(activity.getClass().getSimpleName()).append(" ===\n");
            describe(activity.getWindow().getDecorView(), screen);
            Dialog dialog = topDialog();
            if (dialog != null) {
                screen.append("--- dialog ---\n");
                describe(dialog.getWindow().getDecorView(), screen);
            }
        }
        // Notifications are listed even when no activity is open, because they come from the
        // application's manager and not from a screen.
        NotificationManager notifications = (NotificationManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            screen.append("(notification) ").append(notification.extras.getCharSequence(Notification.EXTRA_TEXT)).append("\n");
        }
        System.out.print(screen);
        System.out.flush();
    }

    private static void describe(View view, StringBuilder out) {
        // A view that is not visible is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only ids of the app's own resources get a name; their top byte is 0x7f, so 0x7f0b0042
        // >>> 24 gives 0x7f. Framework and generated ids print as empty.
        String id = view.getId() > 0 && view.getId() >>> 24 == 0x7f
            ? view.getResources().getResourceEntryName(view.getId()) : "";
        // The order of checks matters: EditText and Button are both TextViews, so they must match
        // before the TextView branch.
        if (view instanceof ImageButton) {
            out.append("[").append(id).append(": ").append(view.getContentDescription()).append("]\n");
        } else if (view instanceof EditText) {
            out.append("[").append(id).append(": ").append(((EditText) view).getText())
                .append("] (").append(((EditText) view).getHint()).append(")\n");
        } else if (view instanceof Button) {
            out.append("[").append(((Button) view).getText()).append("]\n");
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            out.append(((TextView) view).getText());
            // A text with a click listener shows its id, so the user knows it can be tapped, or
            // "(greyed)" when clicks are off.
            if (view.hasOnClickListeners()) {
                out.append(view.isClickable() ? "  <" + id + ">" : "  (greyed)");
            }
            out.append("\n");
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // The "row i: " prefix uses the same child index that the row command takes.
                if (view instanceof ListView) {
                    out.append("row ").append(i).append(": ");
                }
                describe(group.getChildAt(i), out);
            }
        }
    }
}
