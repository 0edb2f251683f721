/*
 * Shows cards as image tiles in a white, vertically scrolling panel, each tile showing the card's
 * default image. Two maps link each card and its tile both ways, so the popup and double-click
 * handlers, which only receive the tile, can find the card. Unless viewOnly, an add tile opens
 * CardManagement in choose mode to pick an existing card, a right-click menu removes a tile, and a
 * double click opens CardEditor. Listeners hear only of cards added through the picker and removed
 * through the menu, not of those passed to addCard or addCards.
 */
package de.lorlabex.pkv.ui;

import de.lorlabex.pkv.model.Card;
import de.lorlabex.pkv.model.Image;
import de.lorlabex.pkv.ui.base.BaseDialog;
import de.lorlabex.pkv.ui.base.ExtendedFlowLayout;
import de.lorlabex.pkv.ui.base.ImageBox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Window;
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
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

public class CardList extends JComponent
{

	private static final long serialVersionUID = 1L;

	/**
	 * Keyed by the card, whose default image may change while its tile shows.
	 */
	private final Map<Card, ImageBox> imageMap = new HashMap<>();
	private final Map<ImageBox, Card> backMap = new HashMap<>();

	private JPanel pnlImages;
	private JPopupMenu popupImage;
	/**
	 * The tile the popup menu was last opened on; the menu's remove action reads it.
	 */
	private ImageBox selectedBox = null;

	/**
	 * Fixed at construction: initializeComponents and addCard read it to leave out the add tile,
	 * the popup menu and the double click.
	 */
	private final boolean viewOnly;

	private final EventListenerList cardListListeners = new EventListenerList();
	
	public synchronized void addCardListListener(CardListListener l) 
	{
		if (l == null)
			return;
		
		cardListListeners.add(CardListListener.class, l);
	}
	
	public synchronized void removeCardListListener(CardListListener l)
	{
		if (l == null)
			return;
		
		cardListListeners.remove(CardListListener.class, l);
	}
	
	private void fireEventAddCard(Card card)
	{
		for(CardListListener listener : cardListListeners.getListeners(CardListListener.class))
		{
			listener.addCard(card);
		}
		
		System.out.println("Added a new card...");
	}
	private void fireEventRemoveCard(Card card)
	{
		for(CardListListener listener : cardListListeners.getListeners(CardListListener.class))
		{
			listener.removeCard(card);
		}
		
		System.out.println("Removed an card...");
	}

	
	/**
	 * Stays null with the constructors that take no size; tiles are then built with the default
	 * ImageBox constructor.
	 */
	private Integer imageSize;

	public CardList()
	{
		this(false);
	}

	public CardList(boolean viewOnly)
	{
		this.viewOnly = viewOnly;
		initializeComponents();
	}

	
	public CardList(int imageSize)
	{
		this(imageSize, false);
	}
	
	public CardList(int imageSize, boolean viewOnly)
	{
		this.viewOnly = viewOnly;
		// Set before initializeComponents, which sizes the add tile from it.
		this.imageSize = imageSize;
		initializeComponents();
	}
	
	public void removeAllCards()
	{
		pnlImages.removeAll();
		pnlImages.revalidate();
		pnlImages.repaint();
		imageMap.clear();
		backMap.clear();
	}

	
	
	/**
	 * Takes the tile out of the panel and both maps, then tells listeners; revalidate and repaint
	 * make the panel reflow after a child is removed.
	 */
	private void removeCard(Card card)
	{
		ImageBox ib = imageMap.get(card);
		pnlImages.remove(ib);
		pnlImages.revalidate();
		pnlImages.repaint();
		
		imageMap.remove(card);
		backMap.remove(ib);
		
		fireEventRemoveCard(card);
	}
	
	/**
	 * Blocks on the modal picker; only an OK result, which CardManagement sets when a row is
	 * chosen, adds the chosen card as a tile and notifies listeners.
	 */
	private void addNew()
	{
		System.out.println("Add card...");
		Window w = (Window) SwingUtilities.getRoot(this);
		CardManagement cm = new CardManagement(w, true);
		cm.setVisible(true);
		
		if (cm.getDialogResult() == BaseDialog.DIALOGRESULT_OK)
		{
			Card card = cm.getSelection();
			System.out.println(String.format("Added card %d", cm.getSelection().getId()));
			
			addCard(card);
			
			fireEventAddCard(card);
		}
	}

	public void addCard(Card card)
	{
		Image image = card.getDefaultImage();
		ImageBox ibImage = null;

		try
		{
			if (imageSize != null)
				ibImage = new ImageBox(imageSize);
			else
				ibImage = new ImageBox();

			try
			{
				ibImage.setImage(ImageIO.read(new File(image.getFilename())));
			}
			catch (Exception e)
			{
				// A missing default image or file leaves the tile blank, with its menu still there.
				e.printStackTrace();
			}

			if (!viewOnly)
			{
				// Checked on both press and release because which of the two is the popup trigger
				// depends on the platform.
				ibImage.addMouseListener(new MouseAdapter() {
					@Override
					public void mousePressed(MouseEvent e)
					{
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
							selectedBox = (ImageBox) e.getComponent();
							popupImage.show(e.getComponent(), e.getX(), e.getY());
						}

					}
				});

				ibImage.addMouseListener(new MouseAdapter() {
					@Override
					public void mouseClicked(MouseEvent e)
					{
						if (e.getClickCount() == 2)
							doubleClicked((ImageBox) e.getComponent());
					}
				});
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		imageMap.put(card, ibImage);
		backMap.put(ibImage, card);
		// Inserted at index 0, so the newest tile comes first and the add tile, placed at
		// construction, moves toward the end.
		pnlImages.add(ibImage, 0);
		pnlImages.revalidate();
	}

	/**
	 * Opens the editor modally on the card mapped to the clicked tile.
	 */
	protected void doubleClicked(final ImageBox component)
	{
		Window w = (Window) SwingUtilities.getRoot(this);
		Card card = backMap.get(component);
		CardEditor ce = new CardEditor(w, card);
		ce.setVisible(true);

		// Only after save is the tile reloaded, from the default image of the card it is mapped
		// to.
		if (ce.getDialogResult() == BaseDialog.DIALOGRESULT_OK)
		{
			try
			{
				component.setImage(ImageIO.read(new File(card.getDefaultImage().getFilename())));
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	public void addCards(List<Card> cards)
	{
		for (Card card : cards)
			addCard(card);
	}

	private void initializeComponents()
	{
		setLayout(new BorderLayout());

		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

		add(scrollPane, BorderLayout.CENTER);

		pnlImages = new JPanel();
		pnlImages.setBackground(Color.WHITE);
		scrollPane.setViewportView(pnlImages);
		pnlImages.setLayout(new ExtendedFlowLayout(FlowLayout.LEADING, 5, 5));

		if (!viewOnly)
		{
			ImageBox btnAddImage;
			if (imageSize != null)
				btnAddImage = new ImageBox(imageSize);
			else
				btnAddImage = new ImageBox();

			btnAddImage.addMouseListener(new MouseAdapter() {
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
		JMenuItem miRemove;
		popupImage.add(miRemove = new JMenuItem(Messages.getString("CardList.Remove")));
		miRemove.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e)
			{
				// selectedBox was set by the popup handler just before the menu showed.
				Card card = backMap.get(selectedBox);
				removeCard(card);
			}
		});
	}

}
