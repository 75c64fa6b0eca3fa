/*
 * Robolectric tests for three view behaviours: the decode format the Glide configuration asks for,
 * a recycler view that clears its adapter when detached, and how the aspect-ratio image view
 * measures itself. The measuring cases share one helper that builds a fresh activity, a parent
 * with the recycler id, and a 400 x 200 drawable, then measures the view at an exact 300 px width
 * under a given height spec.
 */
package com.mivorio.dev614087.app990880;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    @Test
    public void glideModuleAsksForFullColour() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // A one-element array lets the anonymous builder record the value, since a captured local
        // must be effectively final.
        final DecodeFormat[] format = new DecodeFormat[1];
        new GlideConfiguration().applyOptions(activity, new GlideBuilder(activity) {
            @Override
            public GlideBuilder setDecodeFormat(DecodeFormat decodeFormat) {
                format[0] = decodeFormat;
                // Returning the same builder keeps any chained calls inside applyOptions working.
                return this;
            }
        });
        // If applyOptions never sets a format, the slot stays null and this fails.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format[0]);
    }

    @Test
    public void recyclerDropsItsAdapterWhenDetached() {
        // setup() runs the activity through its lifecycle until it is visible, so the root's
        // window exists and adding or removing views really attaches and detaches them.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        // Adding the recycler to the attached root attaches it; removing it below detaches it,
        // which is the event the assertions check.
        root.addView(recycler);
        assertNotNull(recycler.getAdapter());
        root.removeView(recycler);
        assertNull(recycler.getAdapter());
    }

    /**
     * With a null widthRatio no parentId is set either, so the ancestor argument is ignored and
     * the width is never capped.
     */
    private static AspectRatioImageView measured(String adjust, String ancestor, String widthRatio, int parentWidth,
            int heightSpec) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust);
        if (widthRatio != null) {
            builder.addAttribute(R.attr.parentId, ancestor).addAttribute(R.attr.widthRatio, widthRatio);
        }
        AttributeSet attrs = builder.build();
        FrameLayout parent = new FrameLayout(activity);
        // This id is what "@id/recycler" resolves to in the capped case.
        parent.setId(R.id.recycler);
        // The parent's width is the size the width ratio is applied to, so 0.5 of 400 gives 200.
        activity.setContentView(parent, new ViewGroup.LayoutParams(parentWidth, 1000));
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(400);
        image.setIntrinsicHeight(200);
        view.setImageDrawable(image);
        parent.addView(view);
        // The width spec is always exactly 300 px, so any narrower result comes from the ancestor
        // cap.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), heightSpec);
        return view;
    }

    @Test
    public void imageSizesFollowTheDrawableRatio() {
        int atMost600 = View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.AT_MOST);
        // Width adjustment: the height follows the 300 px width at the image's 2:1 ratio.
        assertEquals(150, measured("width", null, null, 1000, atMost600).getMeasuredHeight());
        // Both sides: the image is scaled to fit 300 x 600.
        AspectRatioImageView both = measured("width|height", null, null, 1000, atMost600);
        // Fitting 400 x 200 into 300 x 600 is limited by width: scale 0.75 gives 300 x 150.
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());
        // Half of a 400 px ancestor caps the available width at 200.
        AspectRatioImageView capped = measured("width|height", "@id/recycler", "0.5", 400, atMost600);
        // The cap of 200 replaces 300, and the 2:1 ratio then gives a height of 100.
        assertEquals(200, capped.getMeasuredWidth());
        assertEquals(100, capped.getMeasuredHeight());
        // An unbounded height, as in a vertical scroll, leaves the width to decide.
        AspectRatioImageView scrolled = measured("width|height", null, null, 1000, View.MeasureSpec.UNSPECIFIED);
        // With no height limit, the 300 px width alone sets the scale, giving 150.
        assertEquals(300, scrolled.getMeasuredWidth());
        assertEquals(150, scrolled.getMeasuredHeight());
        // An ancestor id that no ancestor has leaves the size uncapped.
        assertEquals(300, measured("width|height", "@id/pause", "0.5", 400, atMost600).getMeasuredWidth());
    }
}
