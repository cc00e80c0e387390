/*
 * Lists the phonebook's organizations by name. When one is tapped, it saves that organization
 * through ServerPreferenceHelper, returns RESULT_OK and closes. The list starts empty and is
 * filled when PhonebookLoader's load answers. When no phonebook address is configured, the loader
 * answers with an empty list, so there is nothing to pick.
 */
package epic.mychart.android.library.prelogin.organizationSelection;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.CustomObjectError;
import epic.mychart.android.library.customobjects.WebServerList;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.prelogin.phonebook.PhonebookLoader;
import epic.mychart.android.library.utilities.ServerPreferenceHelper;

/**
 * The organization list (the phonebook): picking one saves it as the organization to sign in to.
 */
public class OrgSelectionActivity extends AppCompatActivity {
    /**
     * Kept in the same order as the adapter's names, because a tapped row's position is used as an
     * index into this list. Both lists are cleared and refilled together.
     */
    private final List<WebServer> servers = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    public static Intent makeIntent(Context context) {
        return new Intent(context, OrgSelectionActivity.class);
    }

    /**
     * Finding an organization by its QR code needs a camera scanner the app does not carry; the organization is
     * picked from the list instead.
     */
    public static void launchQrCodeScan(Context context) {
        Intent intent = makeIntent(context);
        // Starting an activity from a context that is not an Activity, such as the application
        // context, needs FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.wp_org_selection_title);
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            ServerPreferenceHelper.save(this, servers.get(position));
            setResult(RESULT_OK);
            finish();
        });
        setContentView(list);
        PhonebookLoader.loadPhonebook(this, new PhonebookLoader.Listener() {
            @Override
            public void onSuccess(WebServerList phonebook, boolean hasData, boolean didSucceed) {
                // Replacing rather than appending keeps a repeated load from duplicating entries
                // and keeps the two lists aligned by index.
                servers.clear();
                servers.addAll(phonebook.getServers());
                adapter.clear();
                for (WebServer server : servers) {
                    adapter.add(server.getOrganizationName());
                }
            }

            @Override
            public void onError(CustomObjectError error) {
                // Only the names are cleared here. With no rows left nothing can be tapped, so the
                // old servers list is never read.
                adapter.clear();
            }
        });
    }
}
