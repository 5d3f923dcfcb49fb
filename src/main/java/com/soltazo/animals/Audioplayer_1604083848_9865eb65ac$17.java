/*
 * Callback run when track metadata for one item arrives. It closes dialog 3, resets the metadata
 * to defaults, fills the owner's info fields and finally shows dialog 2.
 */
package com.soltazo.animals;

final class Audioplayer_1604083848_9865eb65ac$17
    implements
        	InfoListener {
    final Audioplayer_1604083848_9865eb65ac owner;
	final AudioItem 				item;

    Audioplayer_1604083848_9865eb65ac$17(Audioplayer_1604083848_9865eb65ac owner, AudioItem item) {
        this.owner = owner;
    	this.item = item;
     }

    @Override
    public final void  onInfoLoaded(TrackMetadata metadata) {
    	owner
    	      .removeDialog(3);
    	owner
    	      .updateMetadataFromDefaults();
    	owner
    	      .infoTitle 
                = item.title;
        // Null metadata blanks artist, album and genre instead of keeping whatever
        // updateMetadataFromDefaults set. The comment field is always blanked.
        if ( metadata != null ) {
        	owner.infoArtist
        	            = metadata.artist;
        	owner.infoAlbum
        	            = metadata.album;
        	owner.infoGenre
        	            = metadata.genre;
        } else {
        	owner.infoArtist
        	            = "";
        	owner.infoAlbum
        	            = "";
        	owner.infoGenre
        	            = "";
        }
    	owner.infoComment
        	            = "";
    	owner.infoPath
    		            = item.path;
        // All fields are filled before updateMetadataViews is called, and infoLoaded is set before
        // updateInfoViewsVisibility, so the new values are in place when those methods run.
        owner.updateMetadataViews();
        owner.infoLoaded				 = true;
        owner.updateInfoViewsVisibility();
    	owner.showDialog(			 2);
    }
}
