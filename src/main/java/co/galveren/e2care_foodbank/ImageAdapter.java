package co.galveren.e2care_foodbank;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid cells of the photo library. With an empty action each cell has a check box that adds the
 * photo to the selection or removes it, and tells Section5Fragment whether anything is selected.
 * In a pick mode (non-empty action) the check boxes are hidden.
 */
public class ImageAdapter extends ArrayAdapter<PhotoObj> {
    private Activity mContext;
    private List<PhotoObj> mObj;
    private String mAction;
    private List<PhotoObj> mSelected;

    public ImageAdapter(Activity context, List<PhotoObj> obj, String action){
        super(context, R.layout.view_image_item, obj);
        mContext = context;
        mObj = obj;
        mAction = action;
        mSelected = new ArrayList<>();
    }

    static class ViewHolder {
        public ImageView mPhoto;
        public CheckBox mCheck;
    }

    public List<PhotoObj> getSelectedList() {
        return mSelected;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final PhotoObj obj = mObj.get(position);
        View rowView = convertView;
        ViewHolder holder;

        if (rowView == null) {
            LayoutInflater inflater = mContext.getLayoutInflater();
            holder = new ViewHolder();

            rowView = inflater.inflate(R.layout.view_image_item, parent, false);
            holder.mPhoto = (ImageView) rowView.findViewById(R.id.item_photo);
            holder.mCheck = (CheckBox) rowView.findViewById(R.id.item_check);

            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
            // A recycled cell must not show the previous photo while the new one loads.
            holder.mPhoto.setImageBitmap(null);
        }

        CameraObj.displayPhoto(obj.getFileName(), holder.mPhoto, "");

        if (mAction.isEmpty()) {
            holder.mCheck.setVisibility(View.VISIBLE);
            // The listener is removed first, so restoring the state of a recycled cell does not
            // count as a tap.
            holder.mCheck.setOnCheckedChangeListener(null);
            holder.mCheck.setChecked(mSelected.contains(obj));
            holder.mCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        if (!mSelected.contains(obj))
                            mSelected.add(obj);
                    } else {
                        mSelected.remove(obj);
                    }

                    Fragment fragment = ((FragmentActivity) mContext).getSupportFragmentManager()
                            .findFragmentById(R.id.frame_container);
                    if (fragment instanceof Section5Fragment)
                        ((Section5Fragment) fragment).checkDeleteList(!mSelected.isEmpty());
                }
            });
        } else {
            holder.mCheck.setVisibility(View.GONE);
        }

        return rowView;
    }
}
