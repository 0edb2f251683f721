/*
 * Callbacks an ImageList sends when an image is added or removed or the default changes.
 */
package de.lorlabex.pkv.ui;

import de.lorlabex.pkv.model.Image;

import java.util.EventListener;

public interface ImageListListener extends EventListener
{
    void defaultImageChanged(Image defaultImage);
    
    void addImage(Image newImage);
    
    void removeImage(Image image);
}
