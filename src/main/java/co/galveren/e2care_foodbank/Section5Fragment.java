/*
 * Shows the signed-in user's saved photos in a grid, lets several be selected for deleting or
 * sharing, and takes new photos with the camera app. Each view creation reads the login ID, food
 * ID and action from the user_data preferences. Fragment arguments, when present, override the
 * last two and are saved back, so they survive later rebuilds. A non-empty action puts the page in
 * picking mode: capture, share and delete are disabled, and a tapped photo carries the action and
 * food ID forward. Page changes and their parameters go through the host activity's
 * onPageChangeListener, and every database access opens and closes its own MySQLDataSource.
 */
package co.galveren.e2care_foodbank;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Section5Fragment extends Fragment {
	/**
	 * Both listeners are the host activity itself, cast in onAttach.
	 */
	private onPanelActionListener mListener;
	private onPageChangeListener mChange;
	/**
	 * Set while a camera capture is pending; onActivityResult clears it only after a successful
	 * rewrite.
	 */
	private CameraObj mCamera;
	private GridView mGridView;
	private List<PhotoObj> mList;
	private ImageAdapter mAdapter;
	private String mLoginID;
	/**
	 * Empty means normal gallery mode; any other value, such as SELECT_PHOTO, means a photo is
	 * being picked for food mFoodId.
	 */
	private String mAction;
	private int mFoodId;
	private ImageView mBtnDeleteList;
    private ImageView mBtnShareList;

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// With a pending capture, only the camera reference is dropped. Otherwise the grid, list
		// and adapter are released, and an exception such as a null list from a failed load is
		// only printed.
		if(mCamera != null) {
			mCamera = null;
		} else {
			try {
				mGridView.removeAllViews();
				mList.clear();
				mList = null;
				mAdapter = null;
				mCamera = null;
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		System.gc();
	}

	@Override
	public void onResume() {
		super.onResume();
		((MyCustomActivity) getActivity()).changeSelected(5);

		// The list is reloaded and a new adapter built on every resume, so photos added or removed
		// elsewhere show up. Delete and share start at the dimmed look of checkDeleteList(false).
		initPhotoData();
		mAdapter = new ImageAdapter(getActivity(), mList, mAction);
		mGridView.setAdapter(mAdapter);
		mBtnDeleteList.setAlpha(0.5f);
		mBtnShareList.setAlpha(0.5f);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	  	mAction = "";
	  	mFoodId = 0;
	  	// Preferences are read first so that arguments, when present, win and are written back.
	  	getPreference();
		getParams();
        View rootView = inflater.inflate(R.layout.fragment_section5, container, false);
        ImageView leftPanelButton = (ImageView) rootView.findViewById(R.id.btn_panel_left);
        leftPanelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onLeftPanelClicked();
            }
        });
        ImageView rightPanelButton = (ImageView) rootView.findViewById(R.id.btn_panel_right);
        rightPanelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	mListener.onRightPanelClicked();
            }
        });
		RelativeLayout backBtn = (RelativeLayout) rootView.findViewById(R.id.backBtn);
		backBtn.setOnClickListener(new View.OnClickListener() {
			 @Override
	 		  public void onClick(View v) {
				// In picking mode, back returns to page 3 with the food ID; otherwise the activity
				// handles back.
				if(mAction.equalsIgnoreCase("SELECT_PHOTO")) {
					mChange.pageParams("food_id", String.valueOf(mFoodId));
					mChange.pageChange(3);
				} else {
					mChange.backBtnClick();
				}
	 		 }	
		});

		mBtnDeleteList = (ImageView) rootView.findViewById(R.id.btn_delete);
		mBtnDeleteList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
		    	    List<PhotoObj> list = mAdapter.getSelectedList();
		    	    int len = list.size();
		    	    // Each selected photo loses its database row and its file. The list is then
		    	    // reloaded and a fresh adapter set, and the buttons are dimmed again.
		    	    if(len > 0) {
		    	    	for (PhotoObj photo: list){ 
		    	    		deletePhoto(photo);
		    	    	}
		    	    	initPhotoData();
		    	    	mAdapter = new ImageAdapter(getActivity(), mList, mAction);
		    	    	mAdapter.notifyDataSetChanged();
		    	    	mGridView.invalidateViews();
		    	    	mGridView.setAdapter(mAdapter);
		    	    	checkDeleteList(false);
		    	    }
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			}
	    });
		mBtnShareList = (ImageView) rootView.findViewById(R.id.btn_share);
		mBtnShareList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					ArrayList<Uri> uris = new ArrayList<Uri>(); 
		    	    List<PhotoObj> list = mAdapter.getSelectedList();
		    	    int len = list.size();
		    	    if(len > 0) {
		    	    	// Only files still on disk are shared. For example, three selected photos
		    	    	// with one file missing send two URIs, and if none exist nothing is sent.
		    	    	for (PhotoObj photo: list){
		    	    		File file = new File(photo.getFileName());
		    	    		if(file.exists()) {
		    	    			uris.add(Uri.fromFile(file));
		    	    		}
		    	    	}
		    	    	if(uris.size() > 0) {
							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_SEND_MULTIPLE);
							intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "E2Care Foodbank");
							intent.setType("image/jpeg");
				            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
							startActivity(intent);
						}
					}
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			}
	    });
		ImageView photoBtn = (ImageView) rootView.findViewById(R.id.btn_photo);
		photoBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The new image file goes under the activity's mFilePath. If CameraObj yields no
				// file, no capture starts, and request code 2 is the one onActivityResult handles.
				String path = ((MyCustomActivity) getActivity()).mFilePath.getAbsolutePath();
				mCamera = new CameraObj(path);

				if(mCamera.getFile() != null) {
				    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCamera.getFile()));
					startActivityForResult(cameraIntent, 2);
				}
			}
	    });
	    mGridView = (GridView) rootView.findViewById(R.id.gridview);
	    mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	      @Override
	      public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
  	    	PhotoObj photo = (PhotoObj) parent.getAdapter().getItem(position);
	    	// The action and food ID are passed only in picking mode, while the photo ID is always
	    	// passed before switching to page 51.
	    	if(!mAction.isEmpty()) {
	    		mChange.pageParams("action", mAction);
	    		mChange.pageParams("food_id", String.valueOf(mFoodId));
	    	}
	    	mChange.pageParams("photo_id", String.valueOf(photo.getId()));
	    	mChange.pageChange(51);
	      }
	    });
	    // Picking mode disables capture, share and delete and leaves them dimmed.
	    if(mAction == null || !mAction.isEmpty()) {
	    	photoBtn.setClickable(false);
	    	photoBtn.setAlpha(0.5f);
	    	mBtnShareList.setClickable(false);
	    	mBtnShareList.setAlpha(0.5f);
	    	mBtnDeleteList.setClickable(false);
	    	mBtnDeleteList.setAlpha(0.5f);
	    }

		return rootView; 

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must implement both onPanelActionListener and onPageChangeListener, otherwise
		// attaching fails with a ClassCastException.
		try {
			mListener = (onPanelActionListener) activity;
        } catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement onActivityLister");
        }
		try {
			mChange = (onPageChangeListener) activity;
        } catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement onActivityLister");
        }
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A capture in progress keeps its file when the page is rebuilt, e.g. on rotation.
		if(mCamera != null)
			outState.putString("camera_file", mCamera.getFile().getAbsolutePath());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Rebuilds the pending capture from the path saved in onSaveInstanceState, so a camera
		// result arriving after recreation can still be stored.
		if(savedInstanceState != null && savedInstanceState.getString("camera_file") != null)
			mCamera = new CameraObj(new File(savedInstanceState.getString("camera_file")));
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result for request 2, even a cancel, ends with keepLocale. mCamera is cleared only
		// when rewrite succeeds, and a photo ID of 0, which createPhoto returns when storing
		// throws, keeps this page.
		if (requestCode == 2) {
		    if(resultCode == Activity.RESULT_OK) {
			    if(mCamera.rewrite()) {
			    	int photoId = createPhoto();
			    	if (photoId != 0) {
				    	mChange.pageParams("photo_id", String.valueOf(photoId));
				    	mChange.pageChange(51);
			    	}
				    mCamera = null;
		    	}
		    }
	    	((MyCustomActivity) getActivity()).keepLocale();
		}		
	}

	private void getPreference() {
    	SharedPreferences p = this.getActivity().getSharedPreferences("user_data", Activity.MODE_PRIVATE);
    	// Without a stored login the ID falls back to the string 0; the food ID defaults to 0 and
    	// the action to empty.
    	mLoginID = p.getString("loginID", "0");
    	mFoodId = p.getInt("food_id", 0);
    	mAction = p.getString("action", "");
	}

	private void savePreference() {
		SharedPreferences.Editor editor = this.getActivity().getSharedPreferences("user_data", Activity.MODE_PRIVATE).edit();
		editor.putInt("food_id", mFoodId);
		editor.putString("action", mAction);
		editor.apply();
	}

	private void getParams() {
    	try {
    		Bundle b = getArguments();
    		if(b != null) {
    		    mAction = b.getString("action", "");
    		    // The food ID arrives as a string, so "12" becomes 12. A non-numeric value throws,
    		    // is printed and skips savePreference, while the action already read is kept.
    		    mFoodId = Integer.valueOf(b.getString("food_id", "0"));
    			savePreference();
    		}
    	} catch(Exception ex) {
    		ex.printStackTrace();
    	}
	}

	private void initPhotoData() {
    	MySQLDataSource dataSource = new MySQLDataSource(getActivity());
    	try {
    		dataSource.open();
    		// On failure mList keeps its previous value, or stays null on the first load.
    		mList = dataSource.getPhotoList(mLoginID);
		} catch(Exception ex) {
			ex.printStackTrace();
		} finally {
    		dataSource.close();
    	}
	}

	private int createPhoto() {
    	int photoId = 0;
    	MySQLDataSource dataSource = new MySQLDataSource(getActivity());
    	try {
    		dataSource.open();
    		// Creation and last-update times use the same yyyy-MM-dd HH:mm:ss pattern. The
    		// returned ID stays 0 if opening or inserting throws.
    		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    		PhotoObj photo = new PhotoObj();
    		photo.setFileName(mCamera.getFile().getAbsolutePath());
    		photo.setCreateDate(sdf.format(new Date()));
    		photo.setLastUpdate(sdf.format(new Date()));
    		photoId = dataSource.createPhotoRecord(mLoginID, photo);
		} catch(Exception ex) {
			ex.printStackTrace();
		} finally {
    		dataSource.close();
    	}
    	return photoId;
    }
	private void deletePhoto(PhotoObj photo) {
    	MySQLDataSource dataSource = new MySQLDataSource(getActivity());
    	try {
    		dataSource.open();
    		// The file name is read before the row is removed, and the file is deleted only when
    		// the database delete reports success.
    		String fname = photo.getFileName();
    		if(dataSource.deletePhoto(photo)) {
    			File file = new File(fname);
    			if(file.exists()) {
    				file.delete();
    			}
    		}
		} catch(Exception ex) {
			ex.printStackTrace();
		} finally {
    		dataSource.close();
    	}
    }

	  /**
	   * Full opacity marks delete and share as usable and half opacity as idle; this changes only
	   * their look, not whether they are clickable.
	   */
	  public void checkDeleteList(Boolean active){
		if(active){
			mBtnDeleteList.setAlpha(1f);
			mBtnShareList.setAlpha(1f);
		}else{
			mBtnDeleteList.setAlpha(0.5f);
			mBtnShareList.setAlpha(0.5f);
		}
	  }

}
