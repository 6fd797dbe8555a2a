package com.Soldeno.LaguLetto;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An extension to the <code>ImageView</code> class that allows the aspect ratio of the scaled
 * drawable displayed in the <code>ImageView</code> to be maintained.
 */
public class AspectRatioImageView extends ImageView {

   /**
    * If <code>true</code> then the height of the view is derived from the available width and
    * the aspect ratio of the drawable.
    */
   private final boolean fitWidth;

   /**
    * If <code>true</code> then the width of the view is derived from the available height and
    * the aspect ratio of the drawable.
    */
   private final boolean fitHeight;

   /**
    * The id of the ancestor view used to determine the maximum allowed dimensions of the image
    * view, or View.NO_ID if there is none.
    */
   private final int targetViewId;

   /**
    * The ratio to apply to the target view's width to obtain the desired image view's width.
    */
   private final double widthRatio;

   /**
    * The ratio to apply to the target view's height to obtain the desired image view's height.
    */
   private final double heightRatio;


   /**
    * Constructor that is called when inflating a view from XML. This version uses a default
    * style of 0.
    */
   public AspectRatioImageView(final Context context, final AttributeSet attributeSet) {
      this(context, attributeSet, 0);
   }


   /**
    * Perform initialization common to all of the constructors.
    * 
    * @param context
    *           the <code>Context</code> in which the activity is run.
    * @param attributeSet
    *           the set of attributes supplied in XML.
    * @param defStyle
    *           the default style to apply to this view.
    */
   public AspectRatioImageView(final Context context, final AttributeSet attributeSet,
      final int defStyle) {

      super(context, attributeSet, defStyle);
      final TypedArray attributes =
         context.obtainStyledAttributes(attributeSet, R.styleable.AspectRatioImageView,
            defStyle, 0);

      // The fit mode holds the fit flags: 1 for width, 2 for height.
      this.fitWidth = (attributes.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 1) == 1;
      this.fitHeight = (attributes.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 2) == 2;

      // NO_ID means no target view, which turns off the size limiting in onMeasure.
      this.targetViewId = attributes.getResourceId(R.styleable.AspectRatioImageView_targetView, View.NO_ID);
      this.widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
      this.heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
      // Every value is copied into a final field before this point, so the array can be recycled
      // here and is not read again.
      attributes.recycle();
   }


   @Override
   protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

      final int horizontalPadding = getPaddingLeft() + getPaddingRight();
      final int verticalPadding = getPaddingTop() + getPaddingBottom();

      // These are content sizes without padding. Padding is added back whenever an EXACTLY spec is
      // built below.
      double specWidth = View.MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
      double specHeight = View.MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

      // Limit the specified width and height based on the target view if possible.
      if (!((this.targetViewId == View.NO_ID) || ((this.widthRatio == 1.0f) && (this.heightRatio == 1.0f)))) {

         // Walks up the ancestors and stops at the first one whose id matches. If none matches,
         // the walk ends at the window root, whose parent is not a view, and the spec sizes are
         // left as they are.
         for (View parent = (View) this.getParent(); parent != null; parent =
            (parent.getParent() instanceof View) ? (View) parent.getParent() : null) {

            if (parent.getId() == this.targetViewId) {
               final ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();

               if (layoutParams != null) {
                  // A positive layout width is a fixed pixel size and takes priority over the
                  // measured width, because MATCH_PARENT and WRAP_CONTENT are negative constants.
                  // For example, 400 px × 0.5 − 20 px of padding gives a limit of 180.
                  final double maxWidth =
                     ((layoutParams.width > 0) ? layoutParams.width
                        : parent.getMeasuredWidth()) * this.widthRatio - horizontalPadding;

                  final double maxHeight =
                     ((layoutParams.height > 0) ? layoutParams.height : parent
                        .getMeasuredHeight()) * this.heightRatio - verticalPadding;

                  // The limit can only shrink the spec size, never grow it. A limit of zero or
                  // less is ignored.
                  if (maxWidth > 0.0 && specWidth > maxWidth) {
                     specWidth = maxWidth;
                  }

                  if (maxHeight > 0.0 && specHeight > maxHeight) {
                     specHeight = maxHeight;
                  }
               }
               break;
            }
         }
      }

      final Drawable drawable = getDrawable();

      if (drawable == null) {
         // Make no modifications if there is no drawable to modify things with
         super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }

      else if (this.fitWidth && this.fitHeight) {
         final double intrinsicWidth = drawable.getIntrinsicWidth();

         final double intrinsicHeight = drawable.getIntrinsicHeight();

         // Drawables with no intrinsic size report a value of zero or less. The scale would then
         // be meaningless, so the specs are passed through unchanged.
         if (intrinsicWidth > 0.0 && intrinsicHeight > 0.0) {
            // Uses the smaller scale so the image fits inside both limits. For example, a 300×300
            // space and a 200×100 drawable give min(1.5, 3.0) = 1.5, so the content is 300×150.
            // Adding 0.5 before the cast rounds to the nearest pixel.
            final double scaleFactor =
               Math.min(Math.abs(specWidth / intrinsicWidth),
                  Math.abs(specHeight / intrinsicHeight));

            super.onMeasure(
               View.MeasureSpec.makeMeasureSpec(
                  (int) (scaleFactor * intrinsicWidth + 0.5) + horizontalPadding,
                  View.MeasureSpec.EXACTLY),
               View.MeasureSpec.makeMeasureSpec(
                  (int) (scaleFactor * intrinsicHeight + 0.5) + verticalPadding,
                  View.MeasureSpec.EXACTLY));
         }
         else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
         }
      }

      else if (this.fitWidth) {
         final double intrinsicWidth = drawable.getIntrinsicWidth();

         // Checking for a positive width avoids dividing by zero below.
         if (intrinsicWidth > 0.0) {
            final double intrinsicHeight = drawable.getIntrinsicHeight();

            // Only the height is forced. For example, a spec width of 300 and a 200×100 drawable
            // give a height of 150 plus the vertical padding. The width spec passes through as it
            // is, even if the target view lowered specWidth.
            super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(
               (int) (specWidth * intrinsicHeight / intrinsicWidth + 0.5) + verticalPadding,
               View.MeasureSpec.EXACTLY));
         }
         else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
         }
      }

      else if (this.fitHeight) {
         final double intrinsicHeight = drawable.getIntrinsicHeight();

         if (intrinsicHeight > 0.0) {
            final double intrinsicWidth = drawable.getIntrinsicWidth();

            // This mirrors the fitWidth case. For example, a spec height of 150 and a 200×100
            // drawable give a width of 300 plus the horizontal padding.
            super.onMeasure(View.MeasureSpec.makeMeasureSpec(
               (int) (specHeight * intrinsicWidth / intrinsicHeight + 0.5) + horizontalPadding,
               View.MeasureSpec.EXACTLY), heightMeasureSpec);
         }
         else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
         }
      }

      else {
         super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
   }
}
