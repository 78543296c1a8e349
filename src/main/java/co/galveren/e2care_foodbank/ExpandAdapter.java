/*
 * Backs an expandable list of food groups. The header list gives the groups in order, and each
 * group's children are looked up in the map by the group's name. Expanding and collapsing keep the
 * set of open group positions in mSelected, which getGroupView reads to choose the arrow drawable.
 * Each group icon is a drawable found by the name the group carries.
 */
package co.galveren.e2care_foodbank;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ExpandAdapter extends BaseExpandableListAdapter {
    private Context mContext;
    private List<FoodObj> mListHeader;
    private HashMap<String, List<FoodObj>> mListChild;
    /**
     * Open group positions stored as strings; the field is public, so other code can read which
     * groups are open.
     */
    public List<String> mSelected;

    public ExpandAdapter(Context context, List<FoodObj> listDataHeader, HashMap<String, List<FoodObj>> listChildData) {
        this.mContext = context;
        this.mListHeader = listDataHeader;
        this.mListChild = listChildData;
        this.mSelected = new ArrayList<String>();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        FoodObj obj = (FoodObj) getGroup(groupPosition);
        String key = obj.getName();
        // Throws if the map has no list for this group's name, unlike getChildrenCount, which
        // returns 0 in that case.
        return this.mListChild.get(key).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final FoodObj obj = (FoodObj) getChild(groupPosition, childPosition);

        LayoutInflater inflater = (LayoutInflater) this.mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            // Inflated with a null parent, so the layout parameters of the XML root are not
            // applied by inflation.
            convertView = inflater.inflate(R.layout.view_expand_child, null);
        } else {
            LinearLayout container = (LinearLayout) convertView.findViewById(R.id.child_container);
            // Recycled child rows get the group_food_child background set again; newly inflated
            // rows keep the background from the layout.
            container.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.group_food_child));
        }


        TextView txtChild = (TextView) convertView.findViewById(R.id.child_title);
        txtChild.setText(obj.getName());
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        FoodObj obj = (FoodObj) getGroup(groupPosition);
        String key = obj.getName();
        try {
            // A group name missing from the map makes get return null and size() throw; the catch
            // turns that into 0 children.
            return this.mListChild.get(key).size();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.mListHeader.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.mListHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        FoodObj obj = (FoodObj) getGroup(groupPosition);

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.view_expand_topic, null);
        }

        TextView lblListHeader = (TextView) convertView.findViewById(R.id.topic_title);
        ImageView icon = (ImageView) convertView.findViewById(R.id.topic_icon);
        ImageView btn = (ImageView) convertView.findViewById(R.id.btn_down);

        // Positions are tracked, not names, so the arrow matches only while the header list keeps
        // its order.
        if (mSelected.contains(String.valueOf(groupPosition))) {
            btn.setImageDrawable(mContext.getResources().getDrawable(R.drawable.btn_down_on));
        } else {
            btn.setImageDrawable(mContext.getResources().getDrawable(R.drawable.btn_down));
        }

        lblListHeader.setText(obj.getName());
        icon.setImageResource(getResourceId(obj.getGroupIcon(), "drawable", mContext.getPackageName()));

        return convertView;
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
        // Using String.valueOf makes the remove call below resolve to remove(Object); an int would
        // call remove(int), which removes by index.
        mSelected.add(String.valueOf(groupPosition));
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
        mSelected.remove(String.valueOf(groupPosition));
    }

    private int getResourceId(String pVariableName, String pResourcename, String pPackageName) {
        try {
            // getIdentifier returns 0 when no drawable has that name; -1 comes only from an
            // exception.
            return mContext.getResources().getIdentifier(pVariableName, pResourcename, pPackageName);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, so they do not stay stable when the data changes.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
