/*
 * Plays show and hide animations on Android views through one lazily created shared instance. Each
 * public animation method builds an Alpha, Translate, Scale or Rotate animation, or an
 * AnimationSet pairing two, and hands it to showWithAnimation or hideWithAnimation. Those set the
 * duration and start offset through configure and start it. Showing makes the view visible before
 * it animates; hiding keeps it visible until HideAnimationListener marks it gone at the end. show,
 * hide and makeInvisible change visibility without animating.
 */
package net.talrolor.utils;

import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

public class ViewAnimations {

	public final int ENTER = 1;
	public final int EXIT = 2;
	
	// Interpolators
	public final int NO_INTERPOLATOR = -1;
	/**
	 * These are interpolator codes read by configure; NO_INTERPOLATOR (-1) matches no case there,
	 * which leaves the animation's interpolator unchanged.
	 */
	public final int LINEAR = 0;
	public final int ACCELERATE = 1;
	public final int DECELERATE = 2;
	public final int ACCELERATE_DECELERATE = 3;
	public final int BOUNCE = 4;
	public final int OVERSHOOT = 5;
	public final int ANTICIPATE = 6;
	public final int ANTICIPATE_OVERSHOOT = 7;
	
	/**
	 * Created on the first getInstance call and reused afterwards; the codes above are instance
	 * fields, so callers reach them through this instance.
	 */
	private static ViewAnimations instance = null;
	
	public static ViewAnimations getInstance()
	{
		if(instance == null)
		{
			instance = new ViewAnimations();
		}
		
		return instance;
	}
	
	/**
	 * Unknown codes fall through the switch with no change, but duration and start offset are
	 * always applied, the offset delaying the start by nextDelay milliseconds.
	 */
	private void configure(Animation animation, int interpolatorType, long duration, long startOffset)
	{
		switch(interpolatorType)
		{
		case LINEAR:
			animation.setInterpolator(new LinearInterpolator());
			break;
		case ACCELERATE:
			animation.setInterpolator(new AccelerateInterpolator());
			break;
		case DECELERATE:
			animation.setInterpolator(new DecelerateInterpolator());
			break;
		case ACCELERATE_DECELERATE:
			animation.setInterpolator(new AccelerateDecelerateInterpolator());
			break;
		case BOUNCE:
			animation.setInterpolator(new BounceInterpolator());
			break;
		case OVERSHOOT:
			animation.setInterpolator(new OvershootInterpolator());
			break;
		case ANTICIPATE:
			animation.setInterpolator(new AnticipateInterpolator());
			break;
		case ANTICIPATE_OVERSHOOT:
			animation.setInterpolator(new AnticipateOvershootInterpolator());
			break;
		}
		
		animation.setDuration(duration);
		animation.setStartOffset(startOffset);
	}
	
	/**
	 * Passes NO_INTERPOLATOR, so the animation keeps its own interpolator; visibility is set to
	 * VISIBLE before starting so a gone or invisible view is drawn while it animates in.
	 */
	private void showWithAnimation(View view, Animation anim, long milisecs, long nextDelay)
	{
		int interpolatorType = NO_INTERPOLATOR;
		configure(anim, interpolatorType, milisecs, nextDelay);
		
		view.setVisibility(View.VISIBLE);
		view.startAnimation(anim);
	}
	
	/**
	 * Leaves visibility as is while animating and attaches a listener that sets GONE at the end;
	 * with no fill-after set, the view would otherwise reappear in full when the animation stops.
	 */
	private void hideWithAnimation(View view, Animation anim, long milisecs, long nextDelay)
	{
		int interpolatorType = NO_INTERPOLATOR;
		configure(anim, interpolatorType, milisecs, nextDelay);
		
		anim.setAnimationListener(new HideAnimationListener(view));
		
		view.startAnimation(anim);
	}
	
    /**
     * These change visibility immediately: GONE removes the view from layout, while INVISIBLE
     * keeps its space.
     */
    public void show(View view)
    {
    	view.setVisibility(View.VISIBLE);
    }
    
    public void hide(View view)
    {
    	view.setVisibility(View.GONE);
    }
    
    public void makeInvisible(View view)
    {
    	view.setVisibility(View.INVISIBLE);
    }
    
    public void fadeIn(View view, long milisecs, long nextDelay)
    {    	
    	AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
    	showWithAnimation(view, anim, milisecs, nextDelay);
    }
    
    public void fadeOut(View view, long milisecs, long nextDelay)
    {
    	AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
    	hideWithAnimation(view, anim, milisecs, nextDelay);
    }
    
    public void slideInFromRight(View view, long milisecs, long nextDelay)
    {
    	// A parent-relative X of +1.0 starts the view one parent width to the right, ending at its
    	// laid-out position.
    	TranslateAnimation anim = new TranslateAnimation
    			(Animation.RELATIVE_TO_PARENT,  
                +1.0f,
                Animation.RELATIVE_TO_PARENT,  
                0.0f,
                Animation.RELATIVE_TO_PARENT,  
                0.0f,
                Animation.RELATIVE_TO_PARENT,  
                0.0f);    
    	
    	showWithAnimation(view, anim, milisecs, nextDelay);
    }
    
    public void slideOutToLeft(View view, long milisecs, long nextDelay)
    {
    	// Moves from the laid-out position to one parent width to the left, after which the hide
    	// listener makes it gone.
    	TranslateAnimation anim = new TranslateAnimation
    			(Animation.RELATIVE_TO_PARENT,  
				0.0f,
                Animation.RELATIVE_TO_PARENT,  
                -1.0f,
                Animation.RELATIVE_TO_PARENT,  
                0.0f,
                Animation.RELATIVE_TO_PARENT,  
                0.0f);
    	
    	hideWithAnimation(view, anim, milisecs, nextDelay);
    }
    
    public void zoomIn(View view, long milisecs, long nextDelay)
    {
    	// Scales from zero to full size about a pivot half the parent's width and height from the
    	// view's top-left corner, which is the view's centre only when it fills its parent.
    	ScaleAnimation anim = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_PARENT, 0.5f, Animation.RELATIVE_TO_PARENT, 0.5f);
    	showWithAnimation(view, anim, milisecs, nextDelay);
    }
    
    public void zoomOut(View view, long milisecs, long nextDelay)
    {
    	ScaleAnimation anim = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_PARENT, 0.5f, Animation.RELATIVE_TO_PARENT, 0.5f);
    	hideWithAnimation(view, anim, milisecs, nextDelay);
    }
    
    public void rotateIn(View view, long milisecs, long nextDelay)
    {
    	// The pivot is the view's bottom-left corner (x 0, y 1.0 of its own size), so the view
    	// swings from -90 degrees into place; rotateOut turns on to +90 about the same corner.
    	RotateAnimation  anim = new RotateAnimation(-90, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1.0f);
    	showWithAnimation(view, anim, milisecs, nextDelay);
    }
    
    public void rotateOut(View view, long milisecs, long nextDelay)
    {
    	RotateAnimation  anim = new RotateAnimation(0, 90, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1.0f);
    	hideWithAnimation(view, anim, milisecs, nextDelay);
    }
    
    public void zoomRotateIn(View view, long milisecs, long nextDelay)
    {
    	// Unlike zoomIn, both pivots here are the view's own centre, so it grows while making one
    	// full turn about its middle.
    	ScaleAnimation anim = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    	RotateAnimation anim2 = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    	
        // A duration set on the set through configure is pushed down to both children, so the
        // scale and rotation end together.
        AnimationSet s = new AnimationSet(false);   //false means don't share interpolators
        s.addAnimation(anim);
        s.addAnimation(anim2);
        showWithAnimation(view, s, milisecs, nextDelay);
    }
    
    public void zoomRotateOut(View view, long milisecs, long nextDelay)
    {
    	// Shrinks to nothing while turning once about its centre.
    	ScaleAnimation anim = new ScaleAnimation(1, 0,1, 0 , Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    	RotateAnimation  anim2 = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    	
    	AnimationSet s = new AnimationSet(false);   //false means don't share interpolators
    	s.addAnimation(anim);
    	s.addAnimation(anim2);
    	hideWithAnimation(view, s, milisecs, nextDelay);
    }
    
    public void slideFadeIn(View view, long milisecs, long nextDelay)
    {
    	// Slides in from one parent width to the right while fading from transparent to opaque.
    	TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,  1.0f,
            	Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  
                0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        
        AlphaAnimation anim2 = new AlphaAnimation(0.0f, 1.0f);
        
        AnimationSet s = new AnimationSet(false);
        s.addAnimation(anim);
        s.addAnimation(anim2);
        
        showWithAnimation(view, s, milisecs, nextDelay);
    }
    
    public void slideFadeOut(View view, long milisecs, long nextDelay)
    {
    	// Slides one parent width to the left while fading out, then the listener hides it.
    	TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,
                0.0f, Animation.RELATIVE_TO_PARENT,  -1.0f, Animation.RELATIVE_TO_PARENT,
                0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        
        AlphaAnimation anim2 = new AlphaAnimation(1.0f, 0.0f);
        
        AnimationSet s = new AnimationSet(false);
        s.addAnimation(anim);
        s.addAnimation(anim2);
        
        hideWithAnimation(view, s, milisecs, nextDelay);
    }
    
    public void slideInFromBottom(View view, long milisecs, long nextDelay)
    {
        // This uses parent-relative fractions like the slides above; the view starts one parent
        // height below.
        TranslateAnimation anim = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        
        showWithAnimation(view, anim, milisecs, nextDelay);
    }
    
    public void slideOutToBottom(View view, long milisecs, long nextDelay)
    {
    	// Ends one parent height below the laid-out position, since Y fractions are of the
    	// parent's height.
    	TranslateAnimation anim = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f);
        
        hideWithAnimation(view, anim, milisecs, nextDelay);
    }
    
    /**
     * Only onAnimationEnd acts, setting GONE, so the view keeps its layout space and stays visible
     * for the whole animation.
     */
    private class HideAnimationListener implements Animation.AnimationListener {

    	private View view;
    	
		public HideAnimationListener(View view) {
			super();
			
			this.view = view;
		}

		@Override
		public void onAnimationStart(Animation animation) {}

		@Override
		public void onAnimationEnd(Animation animation) {
			view.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {}
    	
    }
}
