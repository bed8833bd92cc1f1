/*
 * Abstract list fragment that shows one storage location and runs file operations through dialog
 * fragments, which report back to onActivityResult by fixed request codes. Subclasses supply
 * listing, navigation and the operations themselves. This base class creates the task objects in
 * onActivityCreated and routes each dialog result to a continue, cancel, overwrite or skip call.
 * pendingOperation picks which of four task objects gets overwrite and skip choices. navStack
 * holds listing snapshots for going back. Outside the main pane it also keeps multi-select action
 * mode state across view recreation and page visibility changes.
 */
package com.ralvera.filecopy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import com.ralvera.als.helpers.ActionModeListener;
import com.ralvera.als.helpers.ApiClient;
import com.ralvera.als.helpers.MultiSelectHelper;
import com.ralvera.als.helpers.ListViewHelper;
import com.ralvera.als.helpers.Logger;

public abstract class StorageFragment extends ListFragment {
  	protected Context appContext;
    StorageFragmentListener listener;
    
    protected SharedPreferences prefs;
    
    protected ApiClient networkClient;

    protected String currentPath;
    protected String passwordKey;
    protected int pendingOperation;

    /**
     * Both paths are read once, when the fragment is constructed; rootPath is the first entry
     * returned by File.listRoots().
     */
    protected String externalStoragePath = Environment.getExternalStorageDirectory().getPath();
    protected String rootPath = File.listRoots()[0].getAbsolutePath();
    
    /**
     * Holds the extension that showRenameDialog strips from the name; case 2 of onActivityResult
     * appends it to both old and new names.
     */
    private String extensionSuffix;
    
    /**
     * These lists are static, so every StorageFragment instance in the process, such as both
     * panes, shares the same three lists.
     */
    protected static List copyItems = new ArrayList();
    protected static List moveItems = new ArrayList();
    protected static List pendingItems = new ArrayList();
    protected Comparator comparator = new ItemOrderComparator();
    
    protected List<StorageClass> items = new ArrayList<StorageClass>();
    protected TextView descriptionView = null;
    protected LinearLayout scanningLayout = null;
    protected ListView listView = null;
    protected String displayName = "";
    protected boolean isMainPane;
    
    protected DeleteWatchDog deleteWatchDog;
    protected CopyMachine copyMachine;
    protected MoveMachine moveMachine;
    protected ZipTaskLauncher zipLauncher;
    protected UnzipManager unzipManager;
    protected LockTaskLauncher lockLauncher;
    protected UnlockController unlockController;

    /**
     * Paused in onPause and resumed and flushed in onResume, with its activity reference updated
     * to match the lifecycle.
     */
    public MessageHandler messageHandler = new MessageHandler(this);
    
  	/**
  	 * Stack of NavigationEntry snapshots; the last element is the most recent and popNavigation
  	 * removes it.
  	 */
  	protected List navStack = new ArrayList();
  	private MultiSelectHelper contextMenuHelper;
    /**
     * Action mode state kept while the page is hidden; setUserVisibleHint sets it and restores it
     * once, and onCreateView may use it.
     */
    private Bundle savedState;
    private ActionModeListener actionModeCallback = new ActionModeCallback(this);

    @Override
    public void onAttach(Activity activity){
		// The host must be a MainActivity, or the cast throws ClassCastException before anything
		// else runs.
		isMainPane = ((MainActivity) getActivity()).isMainPane();
        
        // Only the non-main pane needs the listener, and a host lacking the interface fails at
        // once with a clearer message.
        if (!isMainPane) {
            try {
                listener = (StorageFragmentListener) activity;
            } catch (ClassCastException e) {
              throw new ClassCastException(activity.toString()
                      + " must implement StorageFragmentListener");
            }
        }
        
      	super.onAttach(activity);
    	
    }    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
        View view = inflater.inflate(R.layout.list, container, false);
        
        // Multi-select with action mode is set up only outside the main pane, so contextMenuHelper
        // stays null in the main pane.
        if (!isMainPane) {
            	contextMenuHelper = ListViewHelper.create(
      			(ListView) view.findViewById(android.R.id.list),
      			(AppCompatActivity) getActivity(), actionModeCallback);

            	// This local shadows the field: restored instance state wins, and the field is
            	// used only when there is none and the page is visible.
            	Bundle savedState = savedInstanceState;
            	if (savedInstanceState == null && getUserVisibleHint()) {
            		savedState = this.savedState;
            	}
            	
            	contextMenuHelper.restoreState(savedState);

        }
        

        return view;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        
      	// The Activity itself serves as the context for preferences and every task object.
      	appContext = getActivity();
    	prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
    	
    	descriptionView = (TextView) getView().findViewById(R.id.textview_desc);
    	scanningLayout = (LinearLayout) getView().findViewById(R.id.ll_scanning);
    	
    	listView = getListView();
        
        // One ApiClient is shared by all seven task objects; the continue, cancel, overwrite and
        // skip methods below need these objects to exist, so they rely on this method having run.
        networkClient = new ApiClient(appContext);
        deleteWatchDog = new DeleteWatchDog(networkClient);
        copyMachine = new CopyMachine(appContext, networkClient);
        moveMachine = new MoveMachine(appContext, networkClient);
        zipLauncher = new ZipTaskLauncher(appContext, networkClient);
        unzipManager = new UnzipManager(appContext, networkClient);
        lockLauncher = new LockTaskLauncher(appContext, networkClient);
        unlockController = new UnlockController(appContext, networkClient);

        super.onActivityCreated(savedInstanceState);
    	
    }

    @Override
    public void onCreate(Bundle bundle) {
    	
        super.onCreate(bundle);

        // The fragment instance survives configuration changes, so fields such as navStack, items
        // and currentPath keep their values when the activity is recreated.
        setRetainInstance(true);
        
    }
    
    protected abstract void refreshList();
    
    @Override
    public void onResume() {
    	
        super.onResume();
        // The activity is set before flushing so queued messages reach the current activity rather
        // than a destroyed one.
        messageHandler.setActivity(getActivity());
        messageHandler.resumeAndFlush();
        
    }

    @Override
    public void onPause() {
    	
        super.onPause();
        messageHandler.pause();
        
    }


    @Override
    public void onDestroy() {
    	
        super.onDestroy();
        // Drops the activity reference so the handler does not keep a destroyed activity alive.
        messageHandler.setActivity(null);
        
    }

  	
  	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
  		
        // Codes 1, 2, 3, 7, 8, 11 and 13 match the targets set by the show*Dialog methods; 4, 5,
        // 6, 12 and 14 are whatever callers pass to showBatchErrorDialog.
        switch(requestCode) {
        
          case 1:
          if (resultCode == Activity.RESULT_OK) {
              String name = data.getStringExtra("name");
              createFolder(name);
          }
          break;
          
          case 2:
          if (resultCode == Activity.RESULT_OK) {
              // When the preference is true the extension was part of the edited name, so both
              // names pass through unchanged.
              if (prefs.getBoolean("rename_file_ext", true)) {
                  renameItem(
                          data.getStringExtra("source"),
                          data.getStringExtra("dest"));
              } else {
                  // An empty name stays empty, so it is refused rather than becoming the extension.
                  String dest = data.getStringExtra("dest");
                  // Example: source "photo" with suffix ".jpg" and dest "beach" gives a rename of
                  // "photo.jpg" to "beach.jpg".
                  renameItem(
                          data.getStringExtra("source") + extensionSuffix,
                          dest.equals("") ? dest : dest + extensionSuffix);
              }
          }
          break;
          
          case 3: 
          if (resultCode == Activity.RESULT_OK) {
                  ArrayList<Integer> positions = data.getIntegerArrayListExtra("positions");
                  deleteItems(positions);
          }
          break;
          
          case 4:
          if (resultCode == Activity.RESULT_OK) {
            continueDelete();
          } else if (resultCode == Activity.RESULT_CANCELED) {
            cancelDelete();
          }
          break;
          
          case 5:
          if (resultCode == Activity.RESULT_OK) {
              continueCopy();
          } else if (resultCode == Activity.RESULT_CANCELED) {
              cancelCopy();
          }
          break;
          
          case 6:
          if (resultCode == Activity.RESULT_OK) {
            continueMove();
          } else if (resultCode == Activity.RESULT_CANCELED) {
            cancelMove();
          }
          break;
          
          case 7:
          // Result codes 1 to 4 come from OverwriteDialog rather than the standard Activity
          // results; any other code is ignored.
          if (resultCode == 1) {
            overwriteOnce();
          } else if (resultCode == 2) {
            overwriteAll();
          } else if (resultCode == 3) {
            skipOnce();
          } else if (resultCode == 4) {
            skipAll();
          }
          break;
          
          case 8:
          if (resultCode == Activity.RESULT_OK) {
              // The password is stored Base64-encoded on one line under passwordKey; commit writes
              // it synchronously before refreshPath reloads the listing with it.
              prefs.edit().putString(passwordKey,
                      Base64.encodeToString(data.getStringExtra("password").getBytes(), Base64.NO_WRAP))
                      .commit();
              refreshPath();
          }
          break;
          
          case 11:
          if (resultCode == Activity.RESULT_OK) {
              ArrayList<Integer> positions = data.getIntegerArrayListExtra("positions");
              lockItems(positions, data.getStringExtra("password"));
          }
          break;
          
          case 12:
          if (resultCode == Activity.RESULT_OK) {
            continueLock();
          }
          else if (resultCode == Activity.RESULT_CANCELED) {
            cancelLock();
          }
          break;
          
          case 13:
          if (resultCode == Activity.RESULT_OK) {
              ArrayList<Integer> positions = data.getIntegerArrayListExtra("positions");
              unlockItems(positions, data.getStringExtra("password"), data.getBooleanExtra("open", false));
          }
          break;
          
          case 14:
          if (resultCode == Activity.RESULT_OK) {
            continueUnlock();
          }
          else if (resultCode == Activity.RESULT_CANCELED) {
            cancelUnlock();
          }
          break;
        }
        // Called for every request code, including those not handled above.
        super.onActivityResult(requestCode, resultCode, data);
  	}

    @Override
    public void onDestroyView() {
    	
        super.onDestroyView();
        
        // Ending the action mode keeps it from outliving the view; nulling the helper makes
        // onSaveInstanceState and setUserVisibleHint skip it until onCreateView makes a new one.
        if (!isMainPane) {
            if (contextMenuHelper != null) {
                	contextMenuHelper.finishActionMode();
            }
            contextMenuHelper = null;
        }
        
    }
    

    @Override
  	public void onSaveInstanceState(Bundle outState) {
  		super.onSaveInstanceState(outState);
  		// The main pane has no helper, so it saves no action mode state.
  		if (!isMainPane) {
            if (contextMenuHelper != null) {
              contextMenuHelper.saveState(outState);
            }
        }
  	}
    

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
    	
        super.setUserVisibleHint(isVisibleToUser);
        
        // On hiding, state is stored and the action mode ended only if saveState reports it
        // active; on showing, a stored state is restored and then cleared.
        if (!isMainPane) {
            if (contextMenuHelper != null) {
                if (!isVisibleToUser) {
                    Bundle savedState = new Bundle();
                    if (contextMenuHelper.saveState(savedState)) {
                        // Only remember the saved state if the ActionMode was
                        // active
                        this.savedState = savedState;
                        contextMenuHelper.finishActionMode();
                    }
                } else if (savedState != null) {
                    contextMenuHelper.restoreState(savedState);
                    // Only do this once
                    savedState = null;
                }
            }
        }
        
    }

    /**
     * Builds the checked positions from the ListView's SparseBooleanArray, which can hold false
     * entries for rows that were unchecked, so only true values count. Example: {2:true, 5:false,
     * 7:true} gives [2, 7]. The result is an ArrayList, which matches the casts in the dialog
     * methods.
     */
    List getCheckedPositions() {
        List positions = new ArrayList();
        
        ListView listView = getListView();

        if (listView != null) {
          SparseBooleanArray checked = listView.getCheckedItemPositions();
          for (int i = 0; i < checked.size(); i++) {
              if (checked.valueAt(i)) {
                  positions.add(checked.keyAt(i));
              }
          }
          return positions;
        } else {
          return positions;
        }
      }
      
      protected void showNewFolderDialog() {
        DialogFragment newFolderFragment = new NewFolderDialogFragment();
        // Request code 1 routes the chosen name to createFolder through case 1 of
        // onActivityResult.
        newFolderFragment.setTargetFragment(this, 1);
        newFolderFragment.show(getActivity().getSupportFragmentManager(), "NewFolderDialogFragment");
      }
      
      /**
       * With rename_file_ext off, the text after the last dot is held back, so "archive.tar.gz" is
       * shown as "archive.tar" with suffix ".gz". Because dotIndex must be above 0, a name like
       * ".nomedia" keeps its full name and an empty suffix. The suffix is reset on every call so
       * an earlier dialog's suffix does not carry over.
       */
      void showRenameDialog(int position) {
        Bundle args = new Bundle();
        String source = items.get(position).id;
        extensionSuffix = "";
        if (prefs.getBoolean("rename_file_ext", true)) {
            args.putString("source", source);
        } else {
            int dotIndex = source.lastIndexOf(".");
            if (dotIndex > 0) {
                source = source.substring(0, dotIndex);
                extensionSuffix = items.get(position).id.substring(dotIndex);
            }
            args.putString("source", source);
        }
        DialogFragment renameFragment = new RenameDialog();
        renameFragment.setTargetFragment(this, 2);
        renameFragment.setArguments(args);
        renameFragment.show(getActivity().getSupportFragmentManager(), "RenameDialogFragment");
      }

      void showDeleteDialog(List positions) {
        Bundle args = new Bundle();
        // The cast needs positions to be an ArrayList of Integer, or it throws ClassCastException.
        args.putIntegerArrayList("positions", (ArrayList<Integer>) positions);
          
        DialogFragment deleteFragment = new DeleteConfirmDialog();
        deleteFragment.setTargetFragment(this, 3);
        deleteFragment.setArguments(args);
        deleteFragment.show(getActivity().getSupportFragmentManager(), "DeleteDialogFragment");
      }

      /**
       * The caller's requestCode decides which continue and cancel pair in onActivityResult
       * handles the answer.
       */
      protected void showBatchErrorDialog(final int requestCode, final String title, final String msg) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", msg);
        DialogFragment messageFragment = new ConfirmDialog();
        messageFragment.setTargetFragment(this, requestCode);
        messageFragment.setArguments(args);
        messageFragment.show(getActivity().getSupportFragmentManager(), "BatchErrorDialogFragment");
        
      }
      
      /**
       * Request code 7 sends the choice to overwriteOnce, overwriteAll, skipOnce or skipAll, which
       * forward by pendingOperation.
       */
      protected void showOverwriteDialog(String fileName) {
        Bundle args = new Bundle();
        args.putString("name", fileName);
        DialogFragment overwriteFragment = new OverwriteDialog();
        overwriteFragment.setTargetFragment(this, 7);
        overwriteFragment.setArguments(args);
        overwriteFragment.show(getActivity().getSupportFragmentManager(), "OverwriteDialogFragment");
        
      }
      
      /**
       * Request code 8 stores the entered password under passwordKey and reloads the current path.
       */
      protected void showWifiPasswordDialog() {

      	DialogFragment wifiPasswordFragment = new WifiPasswordDialog();
      	wifiPasswordFragment.setTargetFragment(this, 8);
    		wifiPasswordFragment.show(getActivity().getSupportFragmentManager(), "WiFiPasswordDialogFragment");
    		
      }
      
      /**
       * Request code 11 returns the positions with the chosen password to lockItems.
       */
      protected void showLockDialog(List positions) {
        Bundle args = new Bundle();
        args.putIntegerArrayList("positions", (ArrayList<Integer>) positions);
          
        DialogFragment lockFragment = new LockCodeDialogFragment();
        lockFragment.setTargetFragment(this, 11);
        lockFragment.setArguments(args);
        lockFragment.show(getActivity().getSupportFragmentManager(), "LockPasswordDialogFragment");
        
      }

      /**
       * The open flag travels through the dialog and comes back with the positions under request
       * code 13 for unlockItems.
       */
      protected void showUnlockDialog(List positions, boolean open) {
        Bundle args = new Bundle();
        args.putIntegerArrayList("positions", (ArrayList<Integer>) positions);
        args.putBoolean("open", open);
        DialogFragment unlockFragment = new UnlockPasswordDialog();
        unlockFragment.setTargetFragment(this, 13);
        unlockFragment.setArguments(args);
        unlockFragment.show(getActivity().getSupportFragmentManager(), "UnlockPasswordDialogFragment");        
      }
      
      /**
       * No target fragment is set, so this dialog sends no result back to onActivityResult.
       */
      protected void showSimpleDialog(String title, String message) {
    		Bundle args = new Bundle();
    		args.putString("title", title);
    		args.putString("message", message);
    		DialogFragment messageFragment = new MessageDialog();
    		messageFragment.setArguments(args);
    		messageFragment.show(getActivity().getSupportFragmentManager(), "SimpleDialogFragment");
      }
      
      protected String getCurrentPath() {
        	return currentPath;
      }
      
      protected abstract void openPath(String currentPath);
      
      protected void refreshPath() {
          // No current path: the phone's list of storage roots is shown.
          if (currentPath == null) {
          	loadRoot();
          } else {
          	openPath(currentPath);
          }
      }
      
      /**
       * Stores the first visible row and its top edge in pixels, or 0 when no row is shown.
       * Example: row 12 scrolled up by 30 px gives {12, -30}. The item list is cloned so that
       * later changes to items leave the snapshot unchanged.
       */
      protected void pushNavigation() {
        
        View firstVisibleChild = listView.getChildAt(0);
        int topEdge = (firstVisibleChild == null) ? 0 : firstVisibleChild.getTop();
        int[] currentScrollPosition = {listView.getFirstVisiblePosition(),topEdge};
        navStack.add(new NavigationEntry(this, (List) ((ArrayList) items).clone(),
                                                currentScrollPosition, currentPath));
      }
      
      /**
       * navStack must not be empty, or the index size-1 is -1 and get throws
       * IndexOutOfBoundsException. refreshList runs before the scroll is set so that the list
       * shows the restored items when it is positioned, and the entry is removed only after it has
       * been fully read.
       */
      protected void popNavigation() {
          
          currentPath = ((NavigationEntry) navStack.get(navStack.size()-1)).path;
          items.clear();
          items.addAll(((NavigationEntry) navStack.get(navStack.size()-1)).items);
          refreshList();
          int[] scrollPosition = ((NavigationEntry) navStack.get(navStack.size()-1)).scrollPosition;
          listView.setSelectionFromTop(scrollPosition[0], scrollPosition[1]);
          navStack.remove(navStack.size()-1);
      
      }
    
      /**
       * pendingOperation 1 is copy, 2 move, 3 lock and 4 unlock; any other value makes this and
       * the next three methods do nothing.
       */
      protected void overwriteOnce() {
        if (pendingOperation == 1) {
            copyMachine.chooseOverwrite();
          } else if (pendingOperation == 2) {
            moveMachine.chooseOverwrite();
          } else if (pendingOperation == 3) {
        	  lockLauncher.chooseOverwrite();
          }else if (pendingOperation == 4) {
        	  unlockController.chooseOverwrite();
          }
      }
        protected void overwriteAll() {
        if (pendingOperation == 1) {
            copyMachine.chooseOverwriteAll();
        } else if (pendingOperation == 2) {
            moveMachine.chooseOverwriteAll();
        } else if (pendingOperation == 3) {
        	  lockLauncher.chooseOverwriteAll();
        } else if (pendingOperation == 4) {
      	  unlockController.chooseOverwriteAll();
        }
      }
        protected void skipOnce() {
        if (pendingOperation == 1) {
            copyMachine.chooseSkip();
        } else if (pendingOperation == 2) {
        	moveMachine.chooseSkip();
        } else if (pendingOperation == 3) {
      	  lockLauncher.chooseSkip();
        } else if (pendingOperation == 4) {
    	  unlockController.chooseSkip();
      }
      }
        protected void skipAll() {
        if (pendingOperation == 1) {
            copyMachine.chooseSkipAll();
        } else if (pendingOperation == 2) {
            moveMachine.chooseSkipAll();
        } else if (pendingOperation == 3) {
        	  lockLauncher.chooseSkipAll();
        } else if (pendingOperation == 4) {
      	  unlockController.chooseSkipAll();
        }
      }
        /**
         * Each continue and cancel method forwards a batch error dialog answer to its task object,
         * which onActivityCreated must already have created.
         */
        protected void continueDelete() {
          deleteWatchDog.resume();
        }
        protected void cancelDelete() {
          deleteWatchDog.cancelTask();
        }
      protected void continueCopy() {
          copyMachine.resumeCopy();
        }
        protected void cancelCopy() {
          copyMachine.cancelCopy();
        }
        protected void continueMove() {
          moveMachine.resume();
        }
        protected void cancelMove() {
          moveMachine.cancelTask();
        }
        protected void continueLock() {
        	lockLauncher.release();
        }
        protected void cancelLock() {
          lockLauncher.cancelTask();
        }
        protected void continueUnlock() {
          unlockController.resume();
        }
        protected void cancelUnlock() {
          unlockController.cancelTask();
        }
      
      
        /**
         * Returns null instead of throwing when the fragment is detached, since getString needs an
         * attached fragment; callers must handle null.
         */
        protected String getStringSafe(int resId) {
            String text = null;
            if (isAdded()) {
                text = getString(resId);
            } else {
                Logger.debug("StorageFragment", "Fragment not attached to Activity");
            }
            return text;
        }

        /**
         * Like getStringSafe, returns null and only logs when the fragment is not attached.
         */
        protected Drawable getDrawableSafe(int resId) {
            Drawable drawable = null;
            if (isAdded()) {
                drawable = getResources().getDrawable(resId);
            } else {
                Logger.debug("StorageFragment", "Fragment not attached to Activity");
            }
            return drawable;
        }
      
        /**
         * destination is the fragment that receives the items, for example the other pane.
         */
        protected abstract void startCopyTo(final StorageFragment destination);
      
        protected abstract void startMoveTo(final StorageFragment destination);
      
        protected abstract void createFolder(String folderName);
      
        protected abstract void moveItemsTo(List positions);
      
        protected abstract void zipItems(List positions);

        protected abstract void lockItems(List positions, String password);

        protected abstract void unlockItems(List positions, String password, boolean open);

        protected abstract void deleteItems(List positions);

        protected abstract void renameItem(final String source, final String dest);

        protected abstract void reloadStorage();
      
        protected abstract void copyItemsTo(List positions);
      
        /**
         * Called by refreshPath when currentPath is null.
         */
        protected abstract void loadRoot();
      
      }
