package com.velrodex.sms;

/**
 * Contract for a view that shows media: visibility, size and reset.
 */
public interface MediaDisplay {

   void setVisibility(boolean bShow);
   /**
    * get view height
    * @return the height of view
    */
    int getHeight();
    
    /**
     * get view width
     * @return the width of view
     */
    int getWidth();

    void reset();

}
