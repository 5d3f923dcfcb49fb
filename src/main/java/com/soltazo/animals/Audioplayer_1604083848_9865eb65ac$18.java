/*
 * Fallback used when no metadata is available for one item. It closes dialog 3, resets the
 * defaults and fills in only the item's title and path, leaving every other info field blank. It
 * then marks the info as loaded and shows dialog 2.
 */
package com.soltazo.animals;

final class Audioplayer_1604083848_9865eb65ac$18
    implements
	     Runnable {
	final Audioplayer_1604083848_9865eb65ac owner;
    final AudioItem 				item;

    Audioplayer_1604083848_9865eb65ac$18(Audioplayer_1604083848_9865eb65ac owner, AudioItem item) {
        this.owner = owner;
    	this.item = item;
     }

    @Override
    public final void  run() {
    	owner
    	      .removeDialog(3);
    	owner
    	      .updateMetadataFromDefaults();
    	// Unlike the metadata callback, this updates visibility before infoLoaded is set to true.
    	owner
    	      .updateInfoViewsVisibility();
    	owner
    	      .infoTitle 
                = item.title;
        owner
              .infoArtist
        	            = "";
    	owner
    	      .infoAlbum
        	            = "";
    	owner
    	      .infoGenre
        	            = "";
    	owner
    	      .infoComment
        	            = "";
    	owner.infoPath
    		            = item.path;
        owner.updateMetadataViews();
    	owner.infoLoaded = true;
    	owner.showDialog(2);
    }
}
