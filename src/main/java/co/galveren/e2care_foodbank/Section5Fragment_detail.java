/*
 * Shows one saved photo with an editable description and a confirm panel, and lets the user share
 * it, delete it, or attach it to a food item. The photo ID, food ID and action come from the
 * user_data preferences; fragment arguments override them and are saved back. onResume loads the
 * record and falls back to page 0 when there is nothing to show, while onPause and the share
 * button write the description back. A non-empty action opens the confirm panel at once, so OK
 * links the photo to the food. The delete button reuses the same panel, and mIsDelete decides what
 * OK and cancel do.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class Section5Fragment_detail extends Fragment {

	private onPanelActionListener mListener;
	private onPageChangeListener mChange;
	private ImageView mImageView;
	private EditText mDesc;
	private CameraObj mCamera;
	private String mLoginID;
	private PhotoObj mPhoto;
	private int mPhotoId;
	private int mFoodId;
	/**
	 * True while the confirm panel is asking to delete; false means OK attaches the photo to the
	 * food.
	 */
	private Boolean mIsDelete;
	private String mAction;
	/**
	 * Confirm panel that holds the OK and cancel buttons.
	 */
	private RelativeLayout mPanel;

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// With a pending capture, only the camera reference is dropped. Otherwise the bitmap is
		// cleared from the image view and the loaded photo released.
		if(mCamera != null) {
			mCamera = null;
		} else {
			try {
				mImageView.setImageBitmap(null);
				mPhoto = null;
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

		// Page 0 is shown instead whenever there is no photo ID, the file name is empty, or the
		// file is missing from disk.
		if(mPhotoId == 0) {
			mChange.pageChange(0);
		} else {
			initPhotoData();
			if(mPhoto.getFileName() != null && !mPhoto.getFileName().isEmpty()) {
				File file = new File(mPhoto.getFileName());
				if (file.exists()) {
					CameraObj.displayPhoto(mPhoto.getFileName(), mImageView, "");
					mDesc.setText(mPhoto.getDesc());
				} else {
					mChange.pageChange(0);
				}
			} else {
				mChange.pageChange(0);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		updateDesc();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	  	// Starts in attach mode; only the delete button switches to delete mode.
	  	mIsDelete = false;
	  	mAction = "";
	  	mFoodId = 0;
	  	getPreference();
		getParams();
        View rootView = inflater.inflate(R.layout.fragment_section5_fragment_detail, container, false);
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
    	RelativeLayout backbtn = (RelativeLayout) rootView.findViewById(R.id.backBtn);
	    backbtn.setOnClickListener(new View.OnClickListener() {
			 @Override
	 		  public void onClick(View v) {
		    	    // In picking mode, back returns to the gallery on page 5 with the action and
		    	    // food ID; otherwise the activity handles back.
		    	    if (!mAction.isEmpty()) {
		    	    	mChange.pageParams("action", mAction);
		    	    	mChange.pageParams("food_id", String.valueOf(mFoodId));
	    		    	mChange.pageChange(5);
		    	    } else {
				    	mChange.backBtnClick();
		    	    }
	 		 }	
		});
		mPanel = (RelativeLayout) rootView.findViewById(R.id.control_panel);
		ImageView btnPhoto = (ImageView) rootView.findViewById(R.id.btn_photo);
		btnPhoto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String path = ((MyCustomActivity) getActivity()).mFilePath.getAbsolutePath();
				// The capture file goes under the activity's mFilePath. If CameraObj yields no
				// file, no capture starts, and request code 2 is matched in onActivityResult.
				mCamera = new CameraObj(path);

				if(mCamera.getFile() != null) {
				    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCamera.getFile()));
					startActivityForResult(cameraIntent, 2);
				}
			}
	    });
		ImageView btnDelete = (ImageView) rootView.findViewById(R.id.btn_delete);
		btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only shows the confirm panel; nothing is deleted until OK is pressed.
				mIsDelete = true;
            	mPanel.setVisibility(View.VISIBLE);
			}
	    });
		ImageView btnShare = (ImageView) rootView.findViewById(R.id.btn_share);
		btnShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// The description is saved first, so the shared text matches what was typed.
					updateDesc();
					ArrayList<Uri> uris = new ArrayList<Uri>();
					File file = new File(mPhoto.getFileName());
					if (file.exists()) {
						uris.add(Uri.fromFile(file));
					}
					if (uris.size() > 0) {
						Intent intent = new Intent();
						// Only one URI is ever sent, still through the multiple-send action, with
						// the description as extra text.
						intent.setAction(Intent.ACTION_SEND_MULTIPLE);
						intent.putExtra(Intent.EXTRA_SUBJECT, "E2Care Foodbank");
						intent.putExtra(Intent.EXTRA_TEXT, mPhoto.getDesc());
						intent.setType("image/jpeg");
						intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
						startActivity(intent);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
            }
	    });
	    mImageView = (ImageView) rootView.findViewById(R.id.photo);
	    mDesc = (EditText) rootView.findViewById(R.id.input_desc);
	    ImageView btnOk = (ImageView) rootView.findViewById(R.id.btn_ok);
	    btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
		    public void onClick(View v) {
				// Delete mode removes the row and file, then returns to page 5, passing the action
				// and food ID only in picking mode. Attach mode stores the photo for the food,
				// then opens page 3 for SELECT_PHOTO or page 7 for any other action.
				if(mIsDelete) {
					deletePhoto();
					if(!mAction.isEmpty()) {
			    		mChange.pageParams("action", mAction);
			    		mChange.pageParams("food_id", String.valueOf(mFoodId));
					}
					mChange.pageChange(5);
				} else {
					updateFoodPhoto();
			    	mChange.pageParams("food_id", String.valueOf(mFoodId));
			    	if(mAction.equalsIgnoreCase("SELECT_PHOTO")) {
				    	mChange.pageChange(3);
			    	} else {
				    	mChange.pageChange(7);
			    	}
				}
		    }
	    });
	    ImageView btnCancel = (ImageView) rootView.findViewById(R.id.btn_cancel);
	    btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
		    public void onClick(View v) {
				// In delete mode, cancel only hides the panel. In attach mode it returns to page 5
				// in picking mode and does nothing otherwise.
				if(mIsDelete) {
					mPanel.setVisibility(View.GONE);
				} else {
		    	    if (!mAction.isEmpty()) {
		    	    	mChange.pageParams("action", mAction);
		    	    	mChange.pageParams("food_id", String.valueOf(mFoodId));
	    		    	mChange.pageChange(5);
		    	    }
		    	}
		    }
	    });
	    // Picking mode shows the confirm panel in attach mode right away and disables capture,
	    // share and delete.
	    if(mAction == null || !mAction.isEmpty()) {
	    	mIsDelete = false;
          	mPanel.setVisibility(View.VISIBLE);
	    	btnPhoto.setClickable(false);
	    	btnPhoto.setAlpha(0.5f);
	    	btnShare.setClickable(false);
	    	btnShare.setAlpha(0.5f);
	    	btnDelete.setClickable(false);
	    	btnDelete.setAlpha(0.5f);
	    }

		return rootView; 

	}
	

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host must implement both listener interfaces, otherwise attaching fails with a
			// ClassCastException.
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
		// Restores the pending capture from the saved path, so a camera result arriving after
		// recreation can still be stored.
		if(savedInstanceState != null && savedInstanceState.getString("camera_file") != null)
			mCamera = new CameraObj(new File(savedInstanceState.getString("camera_file")));
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A stored capture opens page 51 with its new ID. mCamera is cleared only after a
		// successful rewrite, and keepLocale runs for every request-2 result, including a cancel.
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
    	// The login defaults to the string 0, the IDs to 0 and the action to empty, so a missing
    	// photo_id sends onResume to page 0.
    	mLoginID = p.getString("loginID", "0");
    	mPhotoId = p.getInt("photo_id", 0);
    	mFoodId = p.getInt("food_id", 0);
    	mAction = p.getString("action", "");
	}

	private void savePreference() {
		SharedPreferences.Editor editor = this.getActivity().getSharedPreferences("user_data", Activity.MODE_PRIVATE).edit();
		editor.putInt("photo_id", mPhotoId);
		editor.putInt("food_id", mFoodId);
		editor.putString("action", mAction);
		editor.apply();
	}

	private void getParams() {
    	try {
    		Bundle b = getArguments();
    		if(b != null) {
    			// IDs arrive as strings, so "7" becomes 7. A non-numeric value throws, is printed
    			// and skips savePreference, keeping whatever was parsed before it.
    			mPhotoId = Integer.valueOf(b.getString("photo_id", "0"));
    		    mAction = b.getString("action", "");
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
    		// A failed lookup leaves mPhoto unchanged.
    		mPhoto = dataSource.getPhotoRecord(mPhotoId, mLoginID);
		} catch(Exception ex) {
			ex.printStackTrace();
		} finally {
    		dataSource.close();
    	}
	}

	private void updateDesc() {
    	MySQLDataSource dataSource = new MySQLDataSource(getActivity());
    	try {
    		dataSource.open();
    		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    		// Copies the text field into mPhoto and stamps the update time before writing. Any
    		// failure, including no loaded photo, is only printed.
    		mPhoto.setDesc(mDesc.getText().toString());
    		mPhoto.setLastUpdate(sdf.format(new Date()));
    		dataSource.updatePhotoDesc(mPhoto);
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
    		// Creation and update times share the yyyy-MM-dd HH:mm:ss pattern. The ID stays 0 when
    		// opening or inserting throws, and onActivityResult treats that as no new photo.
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
	private void deletePhoto() {
    	MySQLDataSource dataSource = new MySQLDataSource(getActivity());
    	try {
    		dataSource.open();
    		// The path is read before the row goes, and the file is deleted only when the database
    		// delete succeeds.
    		String fname = mPhoto.getFileName();
    		if(dataSource.deletePhoto(mPhoto)) {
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
    private void updateFoodPhoto() {
    	MySQLDataSource dataSource = new MySQLDataSource(getActivity());
    	try {
    		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    		dataSource.open();
    		// Looks up the image record for this login and food. A record with ID 0 gets the login
    		// and food IDs filled in; then the file path and time are set and the record is
    		// written.
    		FoodImageObj fimg = dataSource.getFoodImage(mLoginID, mFoodId);
    		if(fimg.getId() == 0) {
    			fimg.setLoginID(mLoginID);
    			fimg.setFoodID(mFoodId);
    		}
    		fimg.setFile(mPhoto.getFileName());
    		fimg.setUpdateDate(sdf.format(new Date()));
    		dataSource.updateFoodImage(fimg);
    	} catch(Exception ex) {
			ex.printStackTrace();
    	} finally {
    		dataSource.close();
    	}
    }
}
