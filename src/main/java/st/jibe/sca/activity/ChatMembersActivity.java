/*
 * Copies the users of the passed-in group into a list of their own and shows them through a
 * GroupMemberAdapter in a plain ListView, titled with the group's subject when it has one. The
 * menu item exists only while the group is not left, and choosing it just finishes with RESULT_OK.
 * Each return to the front makes the adapter re-read the blocked contacts before the rows are
 * drawn again.
 */
package st.jibe.sca.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import st.jibe.sca.R;
import st.jibe.sca.adapters.GroupMemberAdapter;
import st.jibe.sdk.client.group.GroupInfo;
import st.jibe.sdk.client.group.UserInfo;

/**
 * Lists the members of a group chat, from the group info that the group chat screen passes in
 * "jibe.groupInfo". Unless the user has left the group ("jibe.groupIsLeft"), its add-people
 * action returns to the group chat (request 7) with no one picked yet, and the chat opens the
 * picker.
 */
public class ChatMembersActivity extends BaseActionBarActivity {

    /**
     * Built in onCreate and used again in onResume, which always runs after onCreate, so it is
     * never null there.
     */
    private GroupMemberAdapter adapter;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureActionBar();

        final GroupInfo groupInfo = getIntent().getParcelableExtra("jibe.groupInfo");
        // Without group info the screen shows an empty list instead of failing; the new ArrayList
        // gives the adapter a list that is not the group's own.
        final List<UserInfo> members = groupInfo != null
                ? new ArrayList<UserInfo>(groupInfo.getUsers()) : new ArrayList<UserInfo>();
        if (groupInfo != null && groupInfo.getSubject() != null) {
            setTitle(groupInfo.getSubject());
        }

        final ListView list = new ListView(this);
        // Photos only for a joyn group, whose members are known to the server.
        adapter = new GroupMemberAdapter(this, members, getIntent().getBooleanExtra("jibe.isJoynChat", false));
        list.setAdapter(adapter);
        setContentView(list);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        if (!getIntent().getBooleanExtra("jibe.groupIsLeft", false)) {
            menu.add(Menu.NONE, R.id.menu_conversation_add_people, Menu.NONE, R.string.menu_add_people);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.menu_conversation_add_people) {
            // The result carries no extras; RESULT_OK alone tells the caller that the action was
            // chosen.
            setResult(RESULT_OK, new Intent());
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The blocked marks follow changes made while the screen was in the background.
        adapter.refreshBlockedIds();
        // Redraws the rows so the refreshed blocked marks show at once.
        adapter.notifyDataSetChanged();
    }
}
