/*
 * Edits one card's keywords and images in a modal dialog, with save, cancel and save as new. Image
 * changes reach the card and storage at once through the ImageList callbacks: an added image is
 * stored immediately, and a removed one leaves the card's list. Cancel therefore undoes both from
 * the snapshot taken at construction. Save only deletes the images removed meanwhile and copies
 * the keyword text onto the card. Callers read getDialogResult and getCard after the modal
 * setVisible returns.
 */
package de.lorlabex.pkv.ui;

import de.lorlabex.pkv.model.Card;
import de.lorlabex.pkv.model.IStorage;
import de.lorlabex.pkv.model.Image;
import de.lorlabex.pkv.model.StorageManager;
import de.lorlabex.pkv.ui.base.BaseDialog;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.border.EmptyBorder;

public class CardEditor extends BaseDialog implements ImageListListener
{

	private static final long serialVersionUID = 1L;

	/**
	 * Replaced by a fresh copy in saveAsNew; the listener callbacks and save act on whichever card
	 * it holds at that moment.
	 */
	private Card card;

	/**
	 * The card's images and default image as the editor opened them, which cancel restores, and
	 * those of them removed meanwhile, which only save deletes.
	 */
	private final List<Image> images;
	private final Image defaultImage;
	private final List<Image> removedImages = new ArrayList<Image>();

	private JTextField txtKeywords;
	private ImageList imageList;

	/**
	 * Create the dialog.
	 */
	public CardEditor(Window owner, Card card)
	{
		super(owner);
		// Must run first: it creates txtKeywords and imageList, which the lines below fill.
		initializeComponents();

		this.card = card;
		// Copied into a new list because addImage and removeImage change the card's own list in
		// place; example: opened with A and B, then C added and A removed, the card holds B and C
		// while this list still holds A and B.
		images = new ArrayList<Image>(card.getImages());
		defaultImage = card.getDefaultImage();

		txtKeywords.setText(this.card.getKeywords());
		imageList.addImages(this.card.getImages());
		imageList.setDefault(this.card.getDefaultImage());
	}

	/**
	 * Deletes from storage, only now, the images removed during the edit, then writes the keyword
	 * text onto the card; added images need no storing here as addImage already stored them. In
	 * the example, A is deleted and the card keeps B and C.
	 */
	private void save()
	{
		IStorage<Image> imageStorage = StorageManager.getDefault().getStorage(Image.class);
		for (Image i : removedImages)
			imageStorage.delete(i);
		card.setKeywords(txtKeywords.getText());
		setDialogResult(DIALOGRESULT_OK);
		setVisible(false);
	}

	/**
	 * Rolls the card back to the snapshot: with A and B at start, C added and A removed, C is
	 * deleted from storage and the list becomes A and B again, with the original default image.
	 * Keywords need no undo, since only save writes them.
	 */
	private void cancel()
	{
		IStorage<Image> imageStorage = StorageManager.getDefault().getStorage(Image.class);
		for (Image i : card.getImages())
		{
			// Images added meanwhile are deleted, from a new card all of them.
			if (!images.contains(i))
				imageStorage.delete(i);
		}
		card.getImages().clear();
		card.getImages().addAll(images);
		card.setDefaultImage(defaultImage);
		setDialogResult(DIALOGRESULT_CANCEL);
		setVisible(false);
	}

	private void initializeComponents()
	{
		this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		this.setTitle(Messages.getString("CardEditor.this.title"));
		this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		// Closing the window cancels, as the cancel button does.
		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e)
			{
				cancel();
			}
		});
		this.setBounds(100, 100, 591, 361);
		JPanel contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		this.setContentPane(contentPane);
		contentPane.setLayout(new BorderLayout(0, 0));

		JLabel lblImages = new JLabel(Messages.getString("CardEditor.lblNewLabel.text"));

		JPanel panel = new JPanel();
		contentPane.add(panel);
		SpringLayout sl_panel = new SpringLayout();
		sl_panel.putConstraint(SpringLayout.NORTH, lblImages, 5, SpringLayout.NORTH, panel);
		sl_panel.putConstraint(SpringLayout.WEST, lblImages, 5, SpringLayout.WEST, panel);
		panel.setLayout(sl_panel);
		panel.add(lblImages);

		imageList = new ImageList();
		imageList.addImageListListener(this);
		sl_panel.putConstraint(SpringLayout.NORTH, imageList, 5, SpringLayout.SOUTH, lblImages);
		sl_panel.putConstraint(SpringLayout.WEST, imageList, 5, SpringLayout.WEST, lblImages);
		sl_panel.putConstraint(SpringLayout.EAST, imageList, -5, SpringLayout.EAST, panel);
		panel.add(imageList);

		JLabel lblKeywords = new JLabel(Messages.getString("CardEditor.lblNewLabel_1.text"));
		sl_panel.putConstraint(SpringLayout.WEST, lblKeywords, 5, SpringLayout.WEST, panel);
		sl_panel.putConstraint(SpringLayout.SOUTH, imageList, -5, SpringLayout.NORTH, lblKeywords);
		panel.add(lblKeywords);

		txtKeywords = new JTextField();
		sl_panel.putConstraint(SpringLayout.NORTH, txtKeywords, -27, SpringLayout.SOUTH, panel);
		sl_panel.putConstraint(SpringLayout.WEST, txtKeywords, 5, SpringLayout.WEST, lblKeywords);
		sl_panel.putConstraint(SpringLayout.NORTH, lblKeywords, -20, SpringLayout.NORTH, txtKeywords);
		sl_panel.putConstraint(SpringLayout.SOUTH, txtKeywords, -5, SpringLayout.SOUTH, panel);
		sl_panel.putConstraint(SpringLayout.SOUTH, lblKeywords, -5, SpringLayout.NORTH, txtKeywords);
		sl_panel.putConstraint(SpringLayout.EAST, txtKeywords, -5, SpringLayout.EAST, panel);
		panel.add(txtKeywords);
		txtKeywords.setText("");
		txtKeywords.setColumns(10);

		JPanel pnlButton = new JPanel();
		contentPane.add(pnlButton, BorderLayout.SOUTH);
		pnlButton.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 5));

		JButton btnSave = new JButton(Messages.getString("CardEditor.btnSave.text"));
		btnSave.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				save();
			}
		});
		
		JButton btnDuplicate = new JButton(Messages.getString("CardEditor.btnDuplicate.text"));
		btnDuplicate.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				saveAsNew();
			}
		});
		pnlButton.add(btnDuplicate);
		pnlButton.add(btnSave);
		
		JButton btnCancel = new JButton(Messages.getString("CardEditor.btnCancel.text"));
		btnCancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				cancel();
			}
		});
		pnlButton.add(btnCancel);
	}

	/**
	 * Builds a copy whose Image objects are new but reuse each filename, stores each one, and
	 * carries over which one is the default. It then makes the copy the edited card, so save puts
	 * the typed keywords on the copy and getCard returns it. The copy itself is not stored here;
	 * CardManagement checks its id for zero to add it as a new row.
	 */
	protected void saveAsNew()
	{
		IStorage<Image> imageStorage = StorageManager.getDefault().getStorage(Image.class);
		
		// The copy is a new card with new images, whose files ImageStorage copies; the edited
		// card and its images stay the original's.
		Card copy = new Card();
		for (Image i : card.getImages())
		{
			Image image = new Image();
			image.setFilename(i.getFilename());
			image.setCard(copy);
			imageStorage.save(image);
			copy.getImages().add(image);
			// Identity comparison: the default is matched as the very same object in the card's
			// list.
			if (i == card.getDefaultImage())
				copy.setDefaultImage(image);
		}
		card = copy;
		
		save();
	}

	/**
	 * The card that save stored the keywords in: the edited card, or its copy after save as new.
	 */
	public Card getCard()
	{
		return card;
	}

	@Override
	public void defaultImageChanged(Image defaultImage)
	{
		// Applied to the card at once; cancel restores the default captured at construction.
		card.setDefaultImage(defaultImage);
	}

	@Override
	public void addImage(Image newImage)
	{
		newImage.setCard(card);

		// Stored immediately, so the image exists in storage even if the edit is later cancelled;
		// that is why cancel deletes images missing from the snapshot.
		StorageManager.getDefault().getStorage(Image.class).save(newImage);
		card.getImages().add(newImage);
	}

	@Override
	public void removeImage(Image image)
	{
		card.getImages().remove(image);

		// An image that the card had before is deleted once the edit is saved.
		if (images.contains(image))
			removedImages.add(image);
		else
			StorageManager.getDefault().getStorage(Image.class).delete(image);
	}
}
