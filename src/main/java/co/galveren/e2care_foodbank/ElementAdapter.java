/*
 * Fills list rows with an element's name, quantity and optional icon, taken by position from the
 * list passed in. A ViewHolder stored in each row's tag lets recycled rows skip the view lookups.
 */
package co.galveren.e2care_foodbank;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class ElementAdapter extends ArrayAdapter<ElementObj> {
    private Activity mContext;
    private List<ElementObj> mObj;

    public ElementAdapter(Activity context, List<ElementObj> obj){
        super(context, R.layout.view_element_list, obj);
        mContext = context;
        mObj = obj;
    }

    static class ViewHolder {
        public TextView mName;
        public ImageView mIcon;
        public TextView mQty;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ElementObj obj = mObj.get(position);
        View rowView = convertView;
        ViewHolder holder;

        if (rowView == null) {
            LayoutInflater inflater = mContext.getLayoutInflater();
            holder = new ViewHolder();

            rowView = inflater.inflate(R.layout.view_element_list, parent, false);
            holder.mName = (TextView) rowView.findViewById(R.id.name);
            holder.mIcon = (ImageView) rowView.findViewById(R.id.icon);
            holder.mQty = (TextView) rowView.findViewById(R.id.quantity);

            rowView.setTag(holder);
        }

        // Read back for both new and recycled rows. Every field is set below on each call, so a
        // recycled row shows nothing left over from its previous element.
        holder = (ViewHolder) rowView.getTag();

        // An icon id of 0 means no icon. INVISIBLE rather than GONE keeps the icon's space, so
        // names stay aligned.
        if (obj.getIcon() != 0) {
            Drawable icon = mContext.getResources().getDrawable(obj.getIcon());
            holder.mIcon.setImageDrawable(icon);
            holder.mIcon.setVisibility(View.VISIBLE);
        } else {
            holder.mIcon.setVisibility(View.INVISIBLE);
        }

        holder.mName.setText(obj.getName());
        holder.mQty.setText(obj.getQuantity());

        return rowView;
    }
}
