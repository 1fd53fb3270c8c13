/*
 * Adapts a list of TextValue entries to an auto image slider: each page inflates one image layout,
 * and Glide loads the entry's value into it, scaled with fitCenter.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bramelia.android.R;
import com.bramelia.android.booklist.Models.TextValue;
import com.smarteist.autoimageslider.SliderViewAdapter;

import java.util.ArrayList;
import java.util.List;

public class SliderAdapter extends SliderViewAdapter<SliderAdapter.SliderViewHolder> {
    /**
     * Raw list; onBindViewHolder casts each element to TextValue, so any other element type throws
     * ClassCastException.
     */
    private List items;
    private Context context;

    public SliderAdapter(Context context, ArrayList items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public SliderViewHolder onCreateViewHolder(ViewGroup parent) {

        // Inflated without a parent; the slider attaches the page view itself.
        View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_slider_layout_item, null);
        return new SliderViewHolder(inflate);
    }

    @Override
    public void onBindViewHolder(SliderViewHolder viewHolder, int position) {

        TextValue sliderItem = (TextValue) items.get(position);

        // Glide.with(rootView) ties the request to the screen that holds the page.
        Glide.with(viewHolder.rootView)
                .load(sliderItem.getValue())
                .fitCenter()
                .into(viewHolder.imageView);

    }
    class SliderViewHolder extends SliderViewAdapter.ViewHolder {

        View rootView;
        ImageView imageView;

        public SliderViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.iv_auto_image_slider);
            this.rootView = itemView;
        }
    }
}
