/*
 * Relative layout that covers the window-inset margins around its content with a drawable scrim.
 * The scrim comes from the ScrimInsetsFrameLayout styleable, and drawing starts disabled. When
 * fitSystemWindows delivers insets, a copy is stored, drawing is enabled only if a scrim exists,
 * and a redraw is posted. Each draw paints the children, then overlays the top, bottom, left and
 * right inset strips.
 */
package com.LorbeTix.MusicSince50;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {
	 
    private Drawable scrim;
    private Rect insets;
    private Rect bounds = new Rect();
    private OnInsetsCallback insetsCallback;
 
    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }
 
    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }
 
    private void initAttributes(Context context, AttributeSet attrs, int defStyle){
        final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if(array == null)
            return;
  
        // With no drawable at index 0 the scrim stays null and fitSystemWindows keeps drawing
        // disabled.
        scrim = array.getDrawable(0);
          
        array.recycle();
  
        setWillNotDraw(true);
    }
 
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
  
        int width = getWidth();
        int height = getHeight();
          
        if(insets != null && scrim != null){              
            final int restoreCount = canvas.save();
            // Translating by the scroll position undoes the view's scroll, pinning the strips to
            // the visible edges.
            canvas.translate(getScrollX(), getScrollY());
              
            // With width 720, height 1280 and insets top 48, left 0, right 0, bottom 96, the top
            // strip is (0,0,720,48) and the bottom strip (0,1184,720,1280).
            bounds.set(0,0, width, insets.top);
            scrim.setBounds(bounds);
            scrim.draw(canvas);            
              
            bounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(bounds);
            scrim.draw(canvas);           
              
            bounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(bounds);
            scrim.draw(canvas);           
              
            bounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(bounds);
            scrim.draw(canvas);
              
            canvas.restoreToCount(restoreCount);
        }            
    }
      
	@Override
    protected boolean fitSystemWindows(Rect insets) {
        // A copy is kept so later changes to the caller's Rect do not alter what draw paints.
        this.insets =  new Rect(insets);
        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }     
  
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if(scrim != null)
            scrim.setCallback(this);
    }
          
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(scrim != null)
            scrim.setCallback(null);
    }  
      
    public void setOnInsetsCallback(OnInsetsCallback callback){
        insetsCallback = callback;
    }  
      
    public interface OnInsetsCallback{
  
    }    
}
