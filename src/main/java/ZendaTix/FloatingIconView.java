/*
 * Draws one drawable in a transparent, unclipped popup window so it can float above other views.
 * Touches on it reach a listener as press, move, release and cancel events, using raw screen
 * coordinates and tagged with the icon id. A constructor sizes the view and passes it to
 * initPopup, which makes the view the popup's content. show then places or moves the popup and
 * fades it in, while fadeOutAndDismiss fades it out and dismisses it. The dismissing flag ties
 * those two methods together, and the dragging flag, set on ACTION_DOWN, controls which move,
 * cancel and release callbacks are sent.
 */
package ZendaTix;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

public class FloatingIconView extends View
{
   PopupWindow popupWindow;
   boolean dragging, dismissing;
   Drawable icon;
   FloatingIconListener listener;
   int iconId;
   int width, height;

   public interface FloatingIconListener
   {
      void onPress(float x, float y, int iconId);
      void onRelease(float x, float y, int iconId);
      void onCancel(int iconId);
      void onMove(float x, float y, int iconId);
   }

   @SuppressWarnings("SameParameterValue")
   FloatingIconView(Context context, int width, int height, int iconId)
   {
      super(context);

      this.width = width;
      this.height = height;

      initPopup(context,iconId);
   }

   // otherwise use passed icon
   @SuppressWarnings("SameParameterValue")
   FloatingIconView(Context context, Drawable icon, int widthPx, int heightPx, int iconId)
   {
      super(context);

      this.icon = icon;

      // A non-positive size falls back to the drawable's intrinsic size; for example, widthPx 0
      // with an icon 48 pixels wide gives width 48.
      if( widthPx>0 )
         width = widthPx;
      else
         width = icon.getIntrinsicWidth();

      if( heightPx>0 )
         height = heightPx;
      else
         height = icon.getIntrinsicHeight();

      // The bounds match the size that onMeasure reports, so onDraw fills the whole view.
      icon.setBounds(0, 0, width, height);

      initPopup(context,iconId);
   }

   private void initPopup(Context context,int iconId) {
      this.iconId = iconId;

      popupWindow = new PopupWindow(context);
      // Split touch is off so a whole gesture goes to this view. Clipping is off so the popup may
      // be placed partly beyond the screen edges.
      popupWindow.setSplitTouchEnabled(false);
      popupWindow.setClippingEnabled(false);
      popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
      popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
      popupWindow.setContentView(this);
      // Both the window and the view are transparent, so only the icon shows.
      popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      this.setBackgroundColor(Color.TRANSPARENT);
   }

   public void fadeOutAndDismiss()
   {
      // The flag makes repeated calls start only one 200 ms fade, and the popup is dismissed when
      // that fade ends.
      if (!dismissing)
      {
         dismissing = true;
         this.animate()
               .alpha(0).setDuration(200)
               .setListener(new AnimatorListenerAdapter()
                  {
                     @Override
                     public void onAnimationEnd(Animator animation) {
                        popupWindow.dismiss();
                     }
                  }
               );
      }
   }

   public void show(int x, int y, View view)
   {
      // stop a fade-out that would still dismiss the popup
      if (dismissing)
         this.animate().setListener(null).alpha(1).setDuration(200);
      dismissing = false;
      // A popup that is already showing is only moved. A hidden one is shown at alpha 0 and then
      // faded in.
      if (popupWindow.isShowing())
         updatePosition(x, y);
      else
      {
         setAlpha(0f);
         popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, x, y);
         // Clearing the listener keeps an earlier fade's dismiss callback from firing on this
         // animation.
         this.animate().alpha(1).setDuration(200).setListener(null);
      }
   }

   public void updatePosition(int x, int y)
   {
      // A width and height of -1 keep the popup's current size, so only its position changes.
      popupWindow.update(x, y, -1, -1);
   }

   @Override
   protected void onDraw(Canvas canvas)
   {
      super.onDraw(canvas);
      icon.draw(canvas);
   }

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
   { setMeasuredDimension(width, height); }

   @Override
   public boolean onTouchEvent(MotionEvent event)
   {
      switch (event.getAction())
      {
         case MotionEvent.ACTION_DOWN :
            // The press is reported even when a drag is already active, and it is what turns
            // dragging on.
            if (listener != null)
               listener.onPress(event.getRawX(), event.getRawY() ,iconId);
            dragging = true;
            break;
         case MotionEvent.ACTION_MOVE :
            if (dragging && listener != null)
               listener.onMove(event.getRawX(), event.getRawY(),iconId);
            break;
         // A cancel reports no coordinates, ends the drag and raises this view above its siblings.
         case MotionEvent.ACTION_CANCEL:
            if (dragging && listener != null)
               listener.onCancel(iconId);
            dragging = false;
            this.bringToFront();
            break;
         case MotionEvent.ACTION_UP :
            if (dragging && listener != null)
               listener.onRelease(event.getRawX(), event.getRawY(),iconId);
            dragging = false;
            break;
      }
      // Each event is consumed, so the view keeps getting the rest of a gesture that it accepted
      // on ACTION_DOWN.
      return true;
   }

   public void setIconColor(int color) {
      // SRC_IN paints the given color wherever the icon is opaque, so the icon keeps its shape but
      // takes one flat color.
      icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
   }

   public void setOnFloatingIconListener(FloatingIconView.FloatingIconListener l)
   { listener = l; }
}
