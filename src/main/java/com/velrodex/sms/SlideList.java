/*
 * Holds the slides of a slideshow as a raw List over an ArrayList, keeping a running total
 * duration and listener registrations in step with each single-item change. Adding or inserting
 * passes the new slide's duration, and set passes any growth, to ContentRestrictionFactory for a
 * limit check. The method then updates the list, adjusts totalDuration, registers this list and
 * each listener in mModelChangeListeners on the incoming slide, and calls
 * notifyModelChanged(true). Removal subtracts the slide's duration and strips all its listeners.
 * Bulk mutators throw UnsupportedOperationException, and the cached LayoutInfo is rebuilt lazily
 * after a slide reports a data change.
 */
package com.velrodex.sms;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class SlideList extends AttachmentModel implements ModelChangeListener, List {
	private static final String TAG = "";
	
	private final ObserverList observers = new ObserverList();
	private final ArrayList<Slide> slides = new ArrayList<Slide>();
	
	
	/**
	 * Sum of the positive slide durations in the list; addDuration and subtractDuration skip zero
	 * and negative values, so such slides never move it.
	 */
	private int totalDuration; //total duration for this slideshow
	
	//Layout info
	private LayoutInfo layoutInfo;


    @Override
    public void add(int location, Object object) {
       insertSlide(location, (Slide) object);
    }
    @Override
    public boolean add(Object object) {
        return addSlide((Slide) object);
    }
    @Override
    public Object get(int location) {
        return getSlide(location);
    }
    @Override
    public Object remove(int location) {
        return removeSlide(location);
    }
    @Override
    public Object set(int location, Object object) {
        return setSlide(location, (Slide) object);
    } 
	
	private SlideList() {
	}

	/**
	 * 仅仅支持单图片(text)编辑
	 */
	public void updateSingleSlide(){
		// Editing is enabled only when the show has exactly one slide and that slide has a text
		// item.
		if(size()!=1) return;
		TextItem slideText=getSlide(0).getTextItem();
		if(slideText!=null)
			slideText.enableEditing();
	}
	/**
	 * 如果可能清除多个空text
	 */
	public void clearEmptyTexts(){
		for(int i=0;i<size();i++){
			Slide slide=getSlide(i);
			if(slide.hasText() && TextUtils.isEmpty(slide.getTextItem().getText())){
				slide.removeText();
			}
		}
	}
	
	public static SlideList create(Context context) {
		return new SlideList();
	}

	public LayoutInfo getLayoutInfo(){
		if(layoutInfo == null){
			// Built on first request and cached until onModelChanged reports a data change and
			// drops it.
			layoutInfo = SlideLayoutFactory.createLayoutInfo(this);
		}
		
		return layoutInfo;
	}
	
	/**
	 * Set the total duration of slideshow
	 */
	public void setTotalDuration(int duration){
		this.totalDuration = duration;
	}
	/**
	 * Get the total duration of the slideshow
	 */
	public int getTotalDuration(){
		return this.totalDuration;
	}
	/*
	 * Add the duration of a new slide
	 */
	public void addDuration(int slideDuration){
		if(slideDuration > 0){
			this.totalDuration += slideDuration;
		}
	}
	
	/*
	 * Subtract the duration of a removed slide
	 */
	public void subtractDuration(int slideDuration){
		if(slideDuration > 0){
			this.totalDuration -= slideDuration;
		}
	}
	public ObserverList getObservers(){
		return this.observers;
	}
	
	public boolean addSlide(Slide slide) {
		// The limit check below runs before the slide is stored, so it sees the total without this
		// slide plus the new duration.
		int slideDuration = slide.getDuration();

        // notify the duration change
		notifyDurationChange(slideDuration);
		
		if(slide == null || !slides.add(slide)){
			return false;
		}
		
		//Update the total length of the slideshow
		addDuration(slideDuration);
		// Registering this list lets slide data changes reach onModelChanged and reset layoutInfo;
		// copying each parent listener lets those listeners hear the slide directly.
		slide.registerModelChangeListener(this);
		for(ModelChangeListener l : this.mModelChangeListeners){
			slide.registerModelChangeListener(l);
		}

		notifyModelChanged(true);
		return true;
	}

	@Override
	public boolean addAll(Collection collection) {
		throw new UnsupportedOperationException("Operation not supported.");
	}

	@Override
	public void clear() {
		// An empty list returns without notifying. Here slides lose only this list and the parent
		// listeners, whereas remove strips every listener from the slide.
		if (slides.size() > 0) {
            for (Slide slide : slides) {
				slide.unregisterModelChangeListener(this);
				for(ModelChangeListener l : this.mModelChangeListeners){
					slide.unregisterModelChangeListener(l);
				}
			}
			
			this.totalDuration = 0;
			slides.clear();
			notifyModelChanged(true);
		}
	}

	@Override
	public boolean contains(Object object) {
		return slides.contains(object);
	}

	@Override
	public boolean containsAll(Collection collection) {
		return slides.containsAll(collection);
	}

	@Override
	public boolean isEmpty() {
		return slides.isEmpty();
	}

	@Override
	public Iterator<Slide> iterator() {
		return slides.iterator();
	}

	@Override
	public boolean remove(Object object) {
		
		// Duration and listeners change only when the object was actually in the list.
		if(object == null || !slides.remove(object)){
			return false;
		}
		
		//Subtract the duration of removed slide
		Slide removedSlide = (Slide) object;
		subtractDuration(removedSlide.getDuration());
		
		removedSlide.unregisterAllModelChangeListeners();
		notifyModelChanged(true);
		return true;
	}

	@Override
	public boolean removeAll(Collection collection) {
		throw new UnsupportedOperationException("Operation not supported.");
	}

	@Override
	public boolean retainAll(Collection collection) {
		throw new UnsupportedOperationException("Operation not supported.");
	}

	@Override
	public int size() {
		return slides.size();
	}

	@Override
	public Object[] toArray() {
		return slides.toArray();
	}

	@Override
	public Object[] toArray(Object[] array) {
		return slides.toArray(array);
	}

	public void insertSlide(int location, Slide slide) {
		if (slide != null) {
            int slideDuration = slide.getDuration();
            
            notifyDurationChange(slideDuration);
            
            // ArrayList.add throws for a location outside 0 to size, after the limit check above
            // has already run.
            slides.add(location, slide);
            
            //Update the total length of the slideshow
    		addDuration(slideDuration);
    		
			slide.registerModelChangeListener(this);
			for(ModelChangeListener l : this.mModelChangeListeners){
				slide.registerModelChangeListener(l);
			}
			notifyModelChanged(true);
		}
	}


	@Override
	public boolean addAll(int location, Collection collection) {
		throw new UnsupportedOperationException("Operation not supported.");
	}

	public Slide getSlide(int location) {
		return slides.get(location);
	}	
	
	@Override
	public int indexOf(Object object) {
		return slides.indexOf(object);
	}

	@Override
	public int lastIndexOf(Object object) {
		return slides.lastIndexOf(object);
	}

	@Override
	public ListIterator<Slide> listIterator() {
		return slides.listIterator();
	}

	@Override
	public ListIterator<Slide> listIterator(int location) {
		return slides.listIterator(location);
	}

	public Slide removeSlide(int location) {
		Slide removedSlide = slides.remove(location);
		
		// A null result means setSlide had stored null at that position, and nothing else is
		// adjusted.
		if(removedSlide != null){
			//Subtract the duration of removed slide
			subtractDuration(removedSlide.getDuration());
			
			removedSlide.unregisterAllModelChangeListeners();
			notifyModelChanged(true);
		}
		return removedSlide;
	}
	
	public Slide setSlide(int location, Slide slide) {
		// slides.get throws for a bad index before any duration changes.
		Slide currentSlide = slides.get(location);
		if(slide == null && currentSlide != null){
			subtractDuration(currentSlide.getDuration());
		}
		if(slide != null){
			int slideDuration = 0, currentSlideDuration = 0;
			slideDuration = slide.getDuration();
			if(currentSlide != null){
				currentSlideDuration = currentSlide.getDuration();
			}
			// Only growth is checked against the limit; shrinking just lowers the total. Replacing
			// duration 5 with 8 checks and adds 3, going from 8 to 5 subtracts 3, and equal
			// durations leave the total unchanged.
			if(slideDuration > currentSlideDuration){
				int newDuration = slideDuration-currentSlideDuration;
				notifyDurationChange(newDuration);
				addDuration(newDuration);
			}else{
				subtractDuration(currentSlideDuration-slideDuration);
			}
			
		}

		// The replaced slide loses all its listeners, and the new one gets this list plus every
		// parent listener, as in addSlide.
		Slide slideRemoved = slides.set(location, slide);
		
		if(slideRemoved != null){
			//Invoke the Slide.unregisterAllModelChangeListeners
			slideRemoved.unregisterAllModelChangeListeners();
		}
		if(slide != null){
			slide.registerModelChangeListener(this);
			for(ModelChangeListener l : this.mModelChangeListeners){
				slide.registerModelChangeListener(l);
			}
		}
		
		notifyModelChanged(true);
		return slideRemoved;	
	}

    @Override
    public List<Slide> subList(int start, int end) {
		return slides.subList(start, end);
	}


	@Override
	protected void registerChildModelChangeListener(ModelChangeListener le) {
		// A listener added to the list is also recorded in observers and attached to each slide
		// already present.
		observers.registerModelChangeListener(le);
        for (Slide slide : slides) {
			slide.registerModelChangeListener(le);
		}
	}


	@Override
	protected void unregisterChildModelChangeListener(ModelChangeListener le) {
		observers.unregisterModelChangeListener(le);
        for (Slide slide : slides) {
			slide.unregisterModelChangeListener(le);
		}		
	}


	@Override
	protected void unregisterAllChildModelChangeListeners() {
		observers.unregisterAllModelChangeListeners();
        for (Slide slide : slides) {
			slide.unregisterAllModelChangeListeners();
		}		
	}



	
	@Override
	public void onModelChanged(AttachmentModel attachment, boolean dataChanged) {
        // Any data change reported by the list or a slide discards the cached layout; changes with
        // dataChanged false keep it.
        if (dataChanged) {
			layoutInfo = null;
		}
	}
	
	
	/**
	 * Duration change notification
	 */
	public void notifyDurationChange(int newDuration) {
		// Hands the current total and the proposed increment to the shared restriction instance.
		ContentRestrictionFactory.getInstance().checkDurationLimit(totalDuration, newDuration);		
	}
	
    /**
     * If only contains Image or Video(GIF is excepted)
     */
	public boolean isSingleMediaOnly(){
		// True only for one slide that holds exactly one of image or video and no audio, with GIF
		// images excluded; a slide with both image and video fails the XOR.
		if (size() != 1) {
			return false;
		}
		Slide slide = getSlide(0);
		
		if(slide.hasImage()&& 
				slide.getImageItem().getContentType().equalsIgnoreCase("image/gif")){
			return false;
		}
		return (slide.hasImage()^slide.hasVideo()) && !slide.hasAudio();
	}
}
