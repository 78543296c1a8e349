/*
 * Fills food list rows with a name and a search-size photo shown through CameraObj.displayPhoto.
 * Rows are reused through a ViewHolder kept in the view tag.
 */
package co.galveren.e2care_foodbank;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class FoodAdapter extends ArrayAdapter<FoodObj> {
    private Activity mContext;
    private List<FoodObj> mObj;

    public FoodAdapter(Activity context, List<FoodObj> obj){
        super(context, R.layout.view_food_list, obj);
        mContext = context;
        mObj = obj;
    }

    static class ViewHolder {
        public TextView mName;
        public ImageView mPhoto;
        public LinearLayout mLayout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FoodObj obj = mObj.get(position);
        View rowView = convertView;
        ViewHolder holder;

        if (rowView == null) {
            LayoutInflater inflater = mContext.getLayoutInflater();
            holder = new ViewHolder();

            rowView = inflater.inflate(R.layout.view_food_list, parent, false);
            holder.mPhoto = (ImageView) rowView.findViewById(R.id.photo);
            holder.mName = (TextView) rowView.findViewById(R.id.name);
            holder.mLayout = (LinearLayout) rowView.findViewById(R.id.container);

            rowView.setTag(holder);

        } else {
            // A recycled row's old photo is cleared so it does not show while the new one loads,
            // and its container is reset to a white background with the right arrow.
            holder = (ViewHolder) rowView.getTag();
            holder.mPhoto.setImageBitmap(null);
            this.resetLayout(holder.mLayout);
        }

        holder = (ViewHolder) rowView.getTag();

        holder.mName.setText(obj.getName());
        // Shows the food's local search photo if that file exists, otherwise the asset
        // "search/<id>.jpg". The "search/" part also selects the 82x82 placeholder.
        CameraObj.displayPhoto(obj.getFileSearch(), holder.mPhoto,  "search/" + String.valueOf(obj.getId()) + ".jpg");

        return rowView;
    }

    /**
     * Expects view to contain an ImageView with id btn_arrow.
     */
    private void resetLayout(View view) {
        ImageView iv = (ImageView) view.findViewById(R.id.btn_arrow);
        view.setBackgroundColor(mContext.getResources().getColor(android.R.color.white));
        iv.setImageDrawable(mContext.getResources().getDrawable(R.drawable.btn_right2));
    }
}
