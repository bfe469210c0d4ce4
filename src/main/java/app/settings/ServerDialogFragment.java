/*
 * Manages the list of servers and the active server. Built-in servers come from a string array
 * resource and user-added servers from the preference's server set, each stored as "name@url".
 * populateSpinner merges both into serverEntries, with the name in column 0 and the url in column
 * 1, and shows the names. Add and edit open a ServerEditDialog with this fragment as its listener,
 * and onServerSaved writes the changed set back and rebuilds the spinner. Confirming stores the
 * selected server's url as the active one, logs out and clears the model cache.
 */
package app.settings;

import de.garverex.android.map.R;

import app.ui2.UiHelper;

import app.util.ConnectionManager;
import app.util.ModelLoader;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import de.garverex.android.map.ui.ServerEditDialog;
import de.garverex.android.map.ui.plugins.preferences.ServerPreference;

import java.util.HashSet;
import java.util.Set;

/**
 * Dialog fragment for {@link ServerPreference}.
 */
public class ServerDialogFragment extends androidx.preference.PreferenceDialogFragmentCompat implements ServerEditDialog.ServerSaveListener {
	
	private Spinner serverSpinner;

    private ServerPreference serverPreference;

    /**
     * Rebuilt on every populateSpinner call. The lookup helpers read it, so a lookup made before a
     * rebuild still sees the old entries.
     */
    private String[][] serverEntries;

    private ServerEditDialog serverDialog;
	
	private void addServer() {
		
        // Mode 1 means add and mode 2 means edit; onServerSaved receives the same mode back.
        showServerDialog(1, null, null);
	}
	
	/**
	 * Removes the selected server by name from the user set. Only entries in the preference set
	 * can match, so selecting a built-in server matches nothing and shows the error toast.
	 */
	private void removeServer() {
		
		// read existing servers
		final Set<String> prefs = serverPreference.getServers();
		
		// selected server
		final String sel = serverSpinner.getSelectedItem().toString();
		
		boolean isDeleted = false;
		
		// remove from preferences
		final Set<String> serversNew = new HashSet<>(prefs.size());
		for (final String entry : prefs) {
			
			final String[] split = entry.split("@");
			final String name = split[0];
			
			// Every entry with the selected name is dropped, so servers that share a name are
			// removed together.
			if (sel.equals(name)) { // skip servers
				isDeleted = true;
				continue;
			}
			serversNew.add(entry); // not deleted server, add to concat string
		}
		
		if (isDeleted) {

            serverPreference.setServers(serversNew);

			// if the deleted server was active, clear the active server
			final String activeServer = serverPreference.getServer();
			// findServerName still reads the old serverEntries here, because the spinner is
			// rebuilt only afterwards. That lets it find the removed server's url and compare it
			// with the active url.
			if (activeServer != null && activeServer.equals(findServerName(sel))) {
				if (serverPreference.callChangeListener(null)) {
					serverPreference.setServer(null);
				}				
			}
			
			// An empty string matches no url, so the selection falls back to the first entry.
			populateSpinner(serverSpinner, "");
		
		} else {
			UiHelper.showShortToastRes(getContext(), R.string.unknown_error);
		}
	}
	
	/**
	 * Opens the edit dialog filled with the first stored entry whose name equals the selection.
	 * Built-in servers are not in the set, so selecting one gives the not-found toast.
	 */
	private void editServer() {
		
		// read existing servers
		final Set<String> prefs = serverPreference.getServers();
		
		// selected server
		final String sel = serverSpinner.getSelectedItem().toString();
		
		String connectionConcat = null;
		// find the selected entry
		for (final String entry : prefs) {
			
			final String[] split = entry.split("@");
			final String name = split[0];
			
			if (sel.equals(name)) {
				connectionConcat = entry;
				break;
			}
		}
	
		if (connectionConcat != null) {
			
			final String[] split = connectionConcat.split("@");
            showServerDialog(2, split[0], split[1]);
		} else {
			UiHelper.showShortToastRes(getContext(), R.string.error_server_preference_not_found);
		}
	}
	
	private String[] getServerNames() {
		final String[] result = new String[serverEntries.length];
		for (int i = 0; i < serverEntries.length; i++) {
			result[i] = serverEntries[i][0];
		}
		return result;
	}
	
	/**
	 * Finds the index of the server entry depending on the selected server id.
	 * 
	 * @param selectedServer the selected server id or null
	 * @return the index of the found server entry or 0 
	 */
	private int findEntryIndex(final String selectedServer) {
		for (int i = 0; i < serverEntries.length; i++) {
			if (serverEntries[i][1].equals(selectedServer)) {
				return i;
			}
		}
		
		// For example, a null or empty selectedServer matches no url and selects position 0.
		return 0;
	}
	
	/**
	 * Takes a display name and returns the matching url from column 1, whatever its parameter is
	 * called. A value that matches no name is returned unchanged.
	 */
	private String findServerName(final String selectedServerUrl) {
		for (String[] serverEntry : serverEntries) {
			if (serverEntry[0].equals(selectedServerUrl)) {
				return serverEntry[1];
			}
		}
		return selectedServerUrl;
	}
	
	private void populateSpinner(final Spinner spinner, final String selectedServer) {
		
		// Built-in entries fill the first rows, so their positions stay fixed. Stored entries
		// follow in the set's iteration order.
		final String[] serverArray = getContext().getResources().getStringArray(R.array.pref_server_entries);
		final Set<String> prefs = serverPreference.getServers();
		
		// create combined array of entry/value pairs
		serverEntries = new String[serverArray.length + prefs.size()][2];
		for (int i = 0; i < serverArray.length; i++) {
			final String[] split = serverArray[i].split("@");
			serverEntries[i][0] = split[0];
			serverEntries[i][1] = split[1];
		}
		// add servers stored in the preference
		int index = serverArray.length;
		for (final String entry : prefs) {
			
			final String[] split = entry.split("@");
			serverEntries[index][0] = split[0];
			serverEntries[index][1] = split[1];
			
			index++;
		}
		
		// setup spinner
		final String[] serverNames = getServerNames();
		
		final ArrayAdapter<String> serverAdapter = new ArrayAdapter<>(
		        spinner.getContext(), android.R.layout.simple_list_item_1, serverNames);
		
		spinner.setAdapter(serverAdapter);
		
		// restore old selection
		spinner.setSelection(findEntryIndex(selectedServer));		
	}

    public static ServerDialogFragment newInstance(String key) {
        final ServerDialogFragment fragment = new ServerDialogFragment();
        final Bundle bundle = new Bundle();
        bundle.putString("key", key);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void showServerDialog(final int type, final String alias, final String server) {

        serverDialog = ServerEditDialog.newInstance("Neuer Server", alias, server);
        serverDialog.configure(type, this);
        // The edit dialog is shown through the parent fragment manager, next to this dialog rather
        // than inside it.
        serverDialog.show(getParentFragmentManager(), "de.garverex.preferences.serverdialog");
    }

    @Override
    public void onServerSaved(int mode, String oldServerName, String newServerName, String serverUrl) {

        // A null url means nothing was saved, so the set and the spinner stay as they are.
        if (serverUrl == null) return;

        final Set<String> prefs = serverPreference.getServers();
        // A copy is changed and then written back whole with setServers, rather than editing the
        // set the preference returned.
        final Set<String> serversNew = new HashSet<>(prefs);

        switch (mode) {
            case 1:

                // Adding the same name with the same url leaves the set unchanged, because equal
                // strings collapse into one. A different url adds a second entry under the same
                // name.
                serversNew.add(newServerName + "@" + serverUrl);
                serverPreference.setServers(serversNew);

                break;

            case 2:

                String connectionConcat = null;

                // find the entry to replace
                for (final String entry : serversNew) {
                    final String[] split = entry.split("@");
                    final String name = split[0];

                    if (oldServerName.equals(name)) {
                        connectionConcat = entry;
                        break;
                    }
                }

                if (connectionConcat != null) {
                    // Only the first matching entry is replaced. If oldServerName is no longer in
                    // the set, nothing is written, but the spinner is still rebuilt.
                    serversNew.remove(connectionConcat);
                    serversNew.add(newServerName + "@" + serverUrl);

                    serverPreference.setServers(serversNew);

                    // if the edited server was active, switch to the new url
                    final String activeServer = serverPreference.getServer();
                    // As in removeServer, findServerName runs before populateSpinner, so it
                    // resolves the old name through the old entries.
                    if (activeServer != null && activeServer.equals(findServerName(oldServerName))) {
                        if (serverPreference.callChangeListener(serverUrl)) {
                            serverPreference.setServer(serverUrl);
                        }
                    }
                }

                break;

            default:
                // Unknown modes return before the spinner is rebuilt.
                UiHelper.showShortToastText(getContext(), "unknown mode " + mode);
                return;
        }

        // Selects the url just saved; if it is not found, findEntryIndex falls back to the first
        // entry.
        populateSpinner(serverSpinner, serverUrl);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        if (getPreference() instanceof ServerPreference) {
            serverPreference = (ServerPreference) getPreference();
        }

        // Add button
        final Button buttonAdd = view.findViewById(R.id.server_preference_add);
        buttonAdd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ServerDialogFragment.this.addServer();
            }
        });

        // Edit button
        final Button buttonEdit = view.findViewById(R.id.server_preference_edit);
        buttonEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ServerDialogFragment.this.editServer();
            }
        });

        // Remove button
        final Button buttonRemove = view.findViewById(R.id.server_preference_delete);
        buttonRemove.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ServerDialogFragment.this.removeServer();
            }
        });
        serverSpinner = view.findViewById(R.id.server_preference_spinner);
		
		// The active server's url picks the first selection, or the first entry when no server is
		// set.
		populateSpinner(serverSpinner, serverPreference.getServer());
    }

	@Override
	public void onDialogClosed(boolean positiveResult) {
		
		if (positiveResult) {

			// The spinner holds display names, so this is the selected name, and findServerName
			// turns it into the url.
			final String selectedServerUrl = serverSpinner.getSelectedItem().toString();

			// save selected server url first
            final String server = findServerName(selectedServerUrl);
            if (serverPreference.callChangeListener(server)) {
                serverPreference.setServer(server);
            }

            // force logout
            ConnectionManager.getInstance().logout();

            // Logout and cache clearing run on every confirmation, even when the same server is
            // chosen again.
            ModelLoader.clearCache();
		}

		// This runs for both results. The spinner reference is dropped, and any open edit dialog
		// is detached from this fragment with configure(0, null) and then dismissed, with any
		// failure ignored.
		serverSpinner = null;
        if (serverDialog != null) {
            try {
                serverDialog.configure(0, null);
                serverDialog.dismiss();
            } catch (Exception ignore) {}
        }
	}
}
