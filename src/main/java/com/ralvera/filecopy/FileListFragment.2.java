package com.ralvera.filecopy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.ae;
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
import com.ralvera.als.helpers.ItemAdapter;
import com.ralvera.als.helpers.ListViewHelper;
import com.ralvera.als.helpers.Logger;

public abstract class FileListFragment extends ae {
  	protected Context appContext;
    StorageFragmentListener listener;
    
    protected SharedPreferences prefs;
    
    protected ApiClient networkClient;

    protected String currentPath;
    protected String passwordKey;
    protected int storageType;

    protected String externalStoragePath = Environment.getExternalStorageDirectory().getPath();
    protected String rootPath = File.listRoots()[0].getAbsolutePath();
    
    private String extensionSuffix;
    
    protected static List copyItems = new ArrayList();
    protected static List moveItems = new ArrayList();
    protected static List pendingItems = new ArrayList();
    protected Comparator comparator = new ItemOrderComparator();
    
    protected List items = new ArrayList();
    protected TextView descriptionView = null;
    protected LinearLayout scanningLayout = null;
    protected ListView listView = null;
    protected String displayName = "";
    protected boolean isMainPane;
    
    protected DeleteWatchDog sourceAdapter;
    protected CopyMachine localStorageOps;
    protected MoveMachine sdCardOps;
    protected ZipTaskLauncher usbOps;
    protected UnzipManager ftpOps;
    protected WakeLockHolder cloudOps;
    protected UnlockController dropboxOps;

    public MessageHandler messageHandler = new MessageHandler(this);
    
  	protected List navStack = new ArrayList();
  	private ItemAdapter contextMenuHelper;
    private Bundle savedState;
    private ActionModeListener actionModeCallback = new ActionModeCallback(this);

    @Override
    public void a(Activity activity){
		isMainPane = ((MainActivity) k()).isMainPane();
        
        if (!isMainPane) {
            try {
                listener = (StorageFragmentListener) activity;
            } catch (ClassCastException e) {
              throw new ClassCastException(activity.toString()
                      + " must implement StorageFragmentListener");
            }
        }
        
      	super.a(activity);
    	
    }    
    
    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
        View view = inflater.inflate(R.layout.list, container, false);
        
        if (!isMainPane) {
            	contextMenuHelper = ListViewHelper.create(
      			(ListView) view.findViewById(android.R.id.list),
      			(android.support.v7.a.f) k(), actionModeCallback);

            	Bundle savedState = savedInstanceState;
            	if (savedInstanceState == null && q()) {
            		savedState = this.savedState;
            	}
            	
            	contextMenuHelper.restoreState(savedState);

        }
        

        return view;
    }
    
    @Override
    public void d(Bundle savedInstanceState) {
        
      	appContext = k();
    	prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
    	
    	descriptionView = (TextView) r().findViewById(R.id.textview_desc);
    	scanningLayout = (LinearLayout) r().findViewById(R.id.ll_scanning);
    	
    	listView = a();
        
        networkClient = new ApiClient(appContext);
        sourceAdapter = new DeleteWatchDog(networkClient);
        localStorageOps = new CopyMachine(appContext, networkClient);
        sdCardOps = new MoveMachine(appContext, networkClient);
        usbOps = new ZipTaskLauncher(appContext, networkClient);
        ftpOps = new UnzipManager(appContext, networkClient);
        cloudOps = new WakeLockHolder(appContext, networkClient);
        dropboxOps = new UnlockController(appContext, networkClient);

        super.d(savedInstanceState);
    	
    }

    @Override
    public void a(Bundle bundle) {
    	
        super.a(bundle);

        d(true);
        
    }
    
    protected abstract void refreshList();
    
    @Override
    public void s() {
    	
        super.s();
        messageHandler.setActivity(k());
        messageHandler.resumeAndFlush();
        
    }

    @Override
    public void t() {
    	
        super.t();
        messageHandler.pause();
        
    }


    @Override
    public void u() {
    	
        super.u();
        messageHandler.setActivity(null);
        
    }

  	
  	@Override
	public void a(int requestCode, int resultCode, Intent data) {
  		
        switch(requestCode) {
        
          case 1:
          if (resultCode == Activity.RESULT_OK) {
              String name = data.getStringExtra("name");
              createFolder(name);
          }
          break;
          
          case 2:
          if (resultCode == Activity.RESULT_OK) {
              if (prefs.getBoolean("rename_file_ext", true)) {
                  renameItem(
                          data.getStringExtra("source"),
                          data.getStringExtra("dest"));
              } else {
                  renameItem(
                          data.getStringExtra("source") + extensionSuffix,
                          data.getStringExtra("dest") + extensionSuffix);
              }
          }
          break;
          
          case 3: 
          if (resultCode == Activity.RESULT_OK) {
                  ArrayList<Integer> itemIds = data.getIntegerArrayListExtra("positions");
                  deleteItems(itemIds);
          }
          break;
          
          case 4:
          if (resultCode == Activity.RESULT_OK) {
            handleFirstConfirm();
          } else if (resultCode == Activity.RESULT_CANCELED) {
            handleFirstCancel();
          }
          break;
          
          case 5:
          if (resultCode == Activity.RESULT_OK) {
              handleSecondConfirm();
          } else if (resultCode == Activity.RESULT_CANCELED) {
              handleSecondCancel();
          }
          break;
          
          case 6:
          if (resultCode == Activity.RESULT_OK) {
            handleThirdConfirm();
          } else if (resultCode == Activity.RESULT_CANCELED) {
            handleThirdCancel();
          }
          break;
          
          case 7:
          if (resultCode == 1) {
            performCopy();
          } else if (resultCode == 2) {
            performMove();
          } else if (resultCode == 3) {
            performReplace();
          } else if (resultCode == 4) {
            performRename();
          }
          break;
          
          case 8:
          if (resultCode == Activity.RESULT_OK) {
              prefs.edit().putString(passwordKey,
                      Base64.encodeToString(data.getStringExtra("password").getBytes(), Base64.NO_WRAP))
                      .commit();
              refreshPath();
          }
          break;
          
          case 11:
          if (resultCode == Activity.RESULT_OK) {
              ArrayList<Integer> itemIds = data.getIntegerArrayListExtra("positions");
              lockItems(itemIds, data.getStringExtra("password"));
          }
          break;
          
          case 12:
          if (resultCode == Activity.RESULT_OK) {
            handleFourthConfirm();
          }
          else if (resultCode == Activity.RESULT_CANCELED) {
            handleFourthCancel();
          }
          break;
          
          case 13:
          if (resultCode == Activity.RESULT_OK) {
              ArrayList<Integer> itemIds = data.getIntegerArrayListExtra("positions");
              unlockItems(itemIds, data.getStringExtra("password"), data.getBooleanExtra("open", false));
          }
          break;
          
          case 14:
          if (resultCode == Activity.RESULT_OK) {
            handleFifthConfirm();
          }
          else if (resultCode == Activity.RESULT_CANCELED) {
            handleFifthCancel();
          }
          break;
        }
        super.a(requestCode, resultCode, data);
  	}

    @Override
    public void f() {
    	
        super.f();
        
        if (!isMainPane) {
            if (contextMenuHelper != null) {
                	contextMenuHelper.finishActionMode();
            }
            contextMenuHelper = null;
        }
        
    }
    

    @Override
  	public void e(Bundle outState) {
  		super.e(outState);
  		if (!isMainPane) {
            if (contextMenuHelper != null) {
              contextMenuHelper.saveState(outState);
            }
        }
  	}
    

    @Override
    public void e(boolean isVisibleToUser) {
    	
        super.e(isVisibleToUser);
        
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

    List getCheckedPositions() {
        List positions = new ArrayList();
        
        ListView listView = a();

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
        android.support.v4.app.g newFolderFragment = new NewFolderDialogFragment();
        newFolderFragment.a(this, 1);
        newFolderFragment.a(k().f(), "NewFolderDialogFragment");
      }
      
      void showRenameDialog(int position) {
        Bundle args = new Bundle();
        String source = ((FileEntry) items.get(position)).id;
        extensionSuffix = "";
        if (prefs.getBoolean("rename_file_ext", true)) {
            args.putString("source", source);
        } else {
            int dotIndex = source.lastIndexOf(".");
            if (dotIndex > 0) {
                source = source.substring(0, dotIndex);
                extensionSuffix = ((FileEntry) items.get(position)).id.substring(dotIndex);
            }
            args.putString("source", source);
        }
        android.support.v4.app.g renameFragment = new RenameDialog();
        renameFragment.a(this, 2);
        renameFragment.g(args);
        renameFragment.a(k().f(), "RenameDialogFragment");
      }

      void showDeleteDialog(List positions) {
        Bundle args = new Bundle();
        args.putIntegerArrayList("positions", (ArrayList<Integer>) positions);
          
        android.support.v4.app.g deleteFragment = new DeleteConfirmDialog();
        deleteFragment.a(this, 3);
        deleteFragment.g(args);
        deleteFragment.a(k().f(), "DeleteDialogFragment");
      }

      protected void showBatchErrorDialog(final int requestCode, final String title, final String msg) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", msg);
        android.support.v4.app.g messageFragment = new MessageDialog2();
        messageFragment.a(this, requestCode);
        messageFragment.g(args);
        messageFragment.a(k().f(), "BatchErrorDialogFragment");
        
      }
      
      protected void showOverwriteDialog(String source) {
        Bundle args = new Bundle();
        args.putString("name", source);
        android.support.v4.app.g overwriteFragment = new OverwriteDialog();
        overwriteFragment.a(this, 7);
        overwriteFragment.g(args);
        overwriteFragment.a(k().f(), "OverwriteDialogFragment");
        
      }
      
      protected void showWifiPasswordDialog() {

      	android.support.v4.app.g wifiPasswordFragment = new WifiPasswordDialog();
      	wifiPasswordFragment.a(this, 8);
    		wifiPasswordFragment.a(k().f(), "WiFiPasswordDialogFragment");
    		
      }
      
      protected void showLockDialog(List positions) {
        Bundle args = new Bundle();
        args.putIntegerArrayList("positions", (ArrayList<Integer>) positions);
          
        android.support.v4.app.g lockFragment = new LockCodeDialogFragment();
        lockFragment.a(this, 11);
        lockFragment.g(args);
        lockFragment.a(k().f(), "LockPasswordDialogFragment");
        
      }

      protected void showUnlockDialog(List positions, boolean open) {
        Bundle args = new Bundle();
        args.putIntegerArrayList("positions", (ArrayList<Integer>) positions);
        args.putBoolean("open", open);
        android.support.v4.app.g unlockFragment = new UnlockPasswordDialog();
        unlockFragment.a(this, 13);
        unlockFragment.g(args);
        unlockFragment.a(k().f(), "UnlockPasswordDialogFragment");        
      }
      
      protected void showSimpleDialog(String title, String source) {
    		Bundle args = new Bundle();
    		args.putString("title", title);
    		args.putString("message", source);
    		android.support.v4.app.g messageFragment = new MessageDialog();
    		messageFragment.g(args);
    		messageFragment.a(k().f(), "SimpleDialogFragment");
      }
      
      protected String getCurrentPath() {
        	return currentPath;
      }
      
      protected abstract void openPath(String currentPath);
      
      protected void refreshPath() {
          if (currentPath == null) {
          	reloadStorage();
          } else {
          	openPath(currentPath);
          }
      }
      
      protected void pushNavState() {
        
        View firstVisibleChild = listView.getChildAt(0);
        int topEdge = (firstVisibleChild == null) ? 0 : firstVisibleChild.getTop();
        int[] currentScrollPostion = {listView.getFirstVisiblePosition(),topEdge};
        navStack.add(new SavedState(this, (List) ((ArrayList) items).clone(),
                                                currentScrollPostion, currentPath));
      }
      
      protected void popNavState() {
          
          currentPath = ((SavedState) navStack.get(navStack.size()-1)).path;
          items.clear();
          items.addAll(((SavedState) navStack.get(navStack.size()-1)).items);
          refreshList();
          int[] scrollPosition = ((SavedState) navStack.get(navStack.size()-1)).scrollPosition;
          listView.setSelectionFromTop(scrollPosition[0], scrollPosition[1]);
          navStack.remove(navStack.size()-1);
      
      }
    
      protected void performCopy() {
        if (storageType == 1) {
            localStorageOps.chooseRetry();
          } else if (storageType == 2) {
            sdCardOps.chooseSkip();
          } else if (storageType == 3) {
        	  cloudOps.setStateOne();
          }else if (storageType == 4) {
        	  dropboxOps.chooseFirst();
          }
      }
        protected void performMove() {
        if (storageType == 1) {
            localStorageOps.chooseSkip();
        } else if (storageType == 2) {
            sdCardOps.chooseOverwrite();
        } else if (storageType == 3) {
        	  cloudOps.setStateTwo();
        } else if (storageType == 4) {
      	  dropboxOps.chooseSecond();
        }
      }
        protected void performReplace() {
        if (storageType == 1) {
            localStorageOps.chooseReplace();
        } else if (storageType == 2) {
        	sdCardOps.chooseRename();
        } else if (storageType == 3) {
      	  cloudOps.setStateThree();
        } else if (storageType == 4) {
    	  dropboxOps.chooseThird();
      }
      }
        protected void performRename() {
        if (storageType == 1) {
            localStorageOps.chooseAbort();
        } else if (storageType == 2) {
            sdCardOps.chooseAbort();
        } else if (storageType == 3) {
        	  cloudOps.setStateFour();
        } else if (storageType == 4) {
      	  dropboxOps.chooseFourth();
        }
      }
        protected void handleFirstConfirm() {
          sourceAdapter.resume();
        }
        protected void handleFirstCancel() {
          sourceAdapter.cancelTask();
        }
      protected void handleSecondConfirm() {
          localStorageOps.resumeCopy();
        }
        protected void handleSecondCancel() {
          localStorageOps.cancelCopy();
        }
        protected void handleThirdConfirm() {
          sdCardOps.resume();
        }
        protected void handleThirdCancel() {
          sdCardOps.cancelTask();
        }
        protected void handleFourthConfirm() {
        	cloudOps.release();
        }
        protected void handleFourthCancel() {
          cloudOps.cancelTask();
        }
        protected void handleFifthConfirm() {
          dropboxOps.resume();
        }
        protected void handleFifthCancel() {
          dropboxOps.cancelTask();
        }
      
      
        protected String getSafeString(int resId) {
            String text = null;
            if (n()) {
                text = a(resId);
            } else {
                Logger.debug("StorageFragment", "Fragment not attached to Activity");
            }
            return text;
        }

        protected Drawable getSafeDrawable(int resId) {
            Drawable drawable = null;
            if (n()) {
                drawable = l().getDrawable(resId);
            } else {
                Logger.debug("StorageFragment", "Fragment not attached to Activity");
            }
            return drawable;
        }
      
        protected abstract void copyFrom(final FileListFragment comm);
      
        protected abstract void moveFrom(final FileListFragment comm);
      
        protected abstract void createFolder(String folderName);
      
        protected abstract void moveSelected(List positions);
      
        protected abstract void zipSelected(List positions);

        protected abstract void lockItems(List positions, String password);

        protected abstract void unlockItems(List positions, String password, boolean open);

        protected abstract void deleteItems(List positions);

        protected abstract void renameItem(final String source, final String dest);

        protected abstract void reloadStorage();
      
        protected abstract void copySelected(List positions);
      
        protected abstract void updateStorage();
      
      }
