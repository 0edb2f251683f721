/*
 * A component that shows image tiles in a white flow panel that scrolls only vertically. Unless it
 * is view-only, it also has an add tile and a right-click menu to set the default image or remove
 * a tile. Three maps link each Image to its ImageBox, each ImageBox to the OverlayBox around it,
 * and each OverlayBox back to its Image, and adds and removes update all three. The default image
 * is marked by activating its overlay. Registered listeners hear of user adds and removes and of
 * every setDefault call, while addImage, addImages and removeAllImages notify no one.
 */
package de.lorlabex.pkv.ui;

import de.lorlabex.pkv.model.Image;
import de.lorlabex.pkv.ui.base.ExtendedFlowLayout;
import de.lorlabex.pkv.ui.base.ImageBox;
import de.lorlabex.pkv.ui.base.OverlayBox;
import de.lorlabex.pkv.ui.base.UIUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.event.EventListenerList;

public class ImageList extends JComponent
{
    private static final long serialVersionUID = 1L;
    
    /**
     * Image to tile; together with the next two maps it lets any of image, tile and overlay be
     * reached from the others.
     */
    private final Map<Image, ImageBox> imageMap = new HashMap<Image, ImageBox>();
    private final Map<ImageBox, OverlayBox> overlayMap = new HashMap<ImageBox, OverlayBox>();
    private final Map<OverlayBox, Image> backMap = new HashMap<OverlayBox, Image>();
    
    /**
     * Null when there are no images or none has been chosen.
     */
    private Image defaultImage;
    
    private JPanel pnlImages;
    private JPopupMenu popupImage;
    /**
     * Set by the popup handler just before the menu shows, and read by both menu actions to know
     * which tile was clicked.
     */
    private OverlayBox selectedBox = null;
    
    /**
     * When true, there is no add tile and no popup listeners, so users cannot change the list.
     */
    private final boolean viewOnly;
    
    private final EventListenerList imageListListeners = new EventListenerList();
    
    /**
     * Null listeners are ignored.
     */
    public synchronized void addImageListListener(ImageListListener l)
    {
        if (l == null)
            return;
        
        imageListListeners.add(ImageListListener.class, l);
    }
    
    public synchronized void removeImageListListener(ImageListListener l)
    {
        if (l == null)
            return;
        
        imageListListeners.remove(ImageListListener.class, l);
    }
    
    private void fireEventAddImage(Image newImage)
    {
        // getListeners returns an array, so a listener that unregisters during the loop does not
        // disturb it.
        for (ImageListListener listener : imageListListeners.getListeners(ImageListListener.class))
        {
            listener.addImage(newImage);
        }
        
        System.out.println("Added a new image...");
    }
    
    private void fireEventRemoveImage(Image image)
    {
        for (ImageListListener listener : imageListListeners.getListeners(ImageListListener.class))
        {
            listener.removeImage(image);
        }
        
        System.out.println("Removed an image...");
    }
    
    private void fireEventDefaultImageChanged(Image defaultImage)
    {
        for (ImageListListener listener : imageListListeners.getListeners(ImageListListener.class))
        {
            listener.defaultImageChanged(defaultImage);
        }
        
        System.out.println("Set an image as default...");
    }
    
    public ImageList()
    {
        this(false);
    }
    
    public ImageList(boolean viewOnly)
    {
        this.viewOnly = viewOnly;
        
        initializeComponents();
    }
    
    /**
     * Removes every image tile but keeps the add button, and clears the three maps and the default,
     * without notifying listeners.
     */
    public void removeAllImages()
    {
        // Walking backMap's keys instead of the panel's children is what spares the add tile.
        for (OverlayBox ob : backMap.keySet())
            pnlImages.remove(ob);
        pnlImages.revalidate();
        pnlImages.repaint();
        
        imageMap.clear();
        overlayMap.clear();
        backMap.clear();
        defaultImage = null;
    }
    
    /**
     * Called only from the popup menu; the image must be present in the maps.
     */
    private void removeImage(Image image)
    {
        ImageBox ib = imageMap.get(image);
        OverlayBox ob = overlayMap.get(ib);
        
        // The overlay leaves the panel first, so component 0 below is another image and not the
        // one being removed.
        pnlImages.remove(ob);
        
        if (image == defaultImage)
        {
            // Tiles are inserted at index 0 and the add tile stays last, so with [C, B, add] and C
            // removed, [B, add] gives a count of 2 and B becomes default; with only [add] left the
            // count is 1 and the default is cleared.
            if (pnlImages.getComponentCount() > 1)
            {
                OverlayBox firstOverlay = (OverlayBox) pnlImages.getComponent(0);
                Image firstImage = backMap.get(firstOverlay);
                setDefault(firstImage);
            }
            else
                setDefault(null);
        }
        
        pnlImages.revalidate();
        pnlImages.repaint();
        
        // Map entries are removed only after the new default is set, because setDefault still
        // looks up the old default's overlay through them.
        imageMap.remove(image);
        overlayMap.remove(ib);
        backMap.remove(ob);
        
        fireEventRemoveImage(image);
    }
    
    private void addNew()
    {
        System.out.println("Add new image...");
        // A null file means the chooser was closed without a choice.
        File file = UIUtilities.chooseFile(this);
        
        if (file == null)
            return;
        
        Image image = new Image();
        image.setFilename(file.getPath());
        
        System.out.println(image.getFilename());
        
        addImage(image);
        fireEventAddImage(image);
        
        // The first image a user adds becomes the default automatically.
        if (defaultImage == null)
            setDefault(image);
    }
    
    /**
     * Turns off the old default's overlay and turns on the new one's; a non-null image must
     * already have been added. Listeners are told every time, even when the image is unchanged.
     */
    public void setDefault(Image image)
    {
        if (defaultImage != null)
        {
            ImageBox ib = imageMap.get(defaultImage);
            OverlayBox ob = overlayMap.get(ib);
            // Looks up the old overlay through both maps, so the old default's entries must still
            // be present here.
            ob.setActive(false);
        }
        
        defaultImage = image;
        
        if (image != null)
        {
            ImageBox nib = imageMap.get(defaultImage);
            OverlayBox nob = overlayMap.get(nib);
            nob.setActive(true);
        }
        
        fireEventDefaultImageChanged(defaultImage);
    }
    
    public void addImage(Image image)
    {
        ImageBox ibImage = null;
        OverlayBox overlay = null;
        
        try
        {
            ibImage = new ImageBox();
            try
            {
                ibImage.setImage(ImageIO.read(new File(image.getFilename())));
            }
            catch (IOException e)
            {
                // A file that is missing or cannot be read leaves the tile blank, as one that holds
                // no image does, and the tile keeps its menu.
                e.printStackTrace();
            }
            overlay = new OverlayBox(ibImage);
            // The overlay image is loaded as a resource beside the CardEditor class.
            overlay.setImage(ImageIO.read(CardEditor.class.getResource("CheckMark.png")));
            
            if (!viewOnly)
            {
                overlay.addMouseListener(new MouseAdapter()
                {
                    @Override
                    public void mousePressed(MouseEvent e)
                    {
                        // Popup triggers are checked on both press and release because platforms
                        // differ in which event carries the trigger.
                        handlePopup(e);
                    }
                    
                    @Override
                    public void mouseReleased(MouseEvent e)
                    {
                        handlePopup(e);
                    }
                    
                    private void handlePopup(MouseEvent e)
                    {
                        if (e.isPopupTrigger())
                        {
                            // Records the clicked overlay for the menu actions, which map it back
                            // to its Image.
                            selectedBox = (OverlayBox) e.getComponent();
                            popupImage.show(e.getComponent(), e.getX(), e.getY());
                        }
                    }
                });
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        imageMap.put(image, ibImage);
        overlayMap.put(ibImage, overlay);
        backMap.put(overlay, image);
        
        // Index 0 puts the newest tile first and keeps the add tile, added earlier, at the end.
        pnlImages.add(overlay, 0);
        pnlImages.revalidate();
    }
    
    public void addImages(List<Image> images)
    {
        for (Image img : images)
        {
            addImage(img);
        }
    }
    
    private void initializeComponents()
    {
        setLayout(new BorderLayout());
        
        JScrollPane scrollPane = new JScrollPane();
        // With no horizontal scrolling, tiles have to fit the width and the list grows downward.
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        add(scrollPane, BorderLayout.CENTER);
        
        pnlImages = new JPanel();
        pnlImages.setBackground(Color.WHITE);
        scrollPane.setViewportView(pnlImages);
        pnlImages.setLayout(new ExtendedFlowLayout(FlowLayout.LEADING, 5, 5));
        
        if (!viewOnly)
        {
            // Added before any image, so later inserts at index 0 leave it last.
            ImageBox btnAddImage = new ImageBox();
            btnAddImage.addMouseListener(new MouseAdapter()
            {
                @Override
                public void mouseClicked(MouseEvent e)
                {
                    addNew();
                }
            });
            btnAddImage.setIcon(new ImageIcon(CardEditor.class.getResource("/de/lorlabex/pkv/ui/add_img.png")));
            btnAddImage.setText("");
            pnlImages.add(btnAddImage);
        }
        
        popupImage = new JPopupMenu();
        
        JMenuItem miDefault;
        popupImage.add(miDefault = new JMenuItem(Messages.getString("ImageList.SetAsDefault")));
        
        miDefault.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Relies on selectedBox having been set when the menu opened.
                Image img = backMap.get(selectedBox);
                setDefault(img);
            }
        });
        
        popupImage.addSeparator();
        
        JMenuItem miRemove;
        popupImage.add(miRemove = new JMenuItem(Messages.getString("ImageList.Remove")));
        
        miRemove.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                Image img = backMap.get(selectedBox);
                removeImage(img);
            }
        });
    }
}
