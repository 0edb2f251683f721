/*
 * A modal dialog that lists stored cards whose Transfer_ID is null, filtered by a keyword search.
 * Beside the table it shows the selected card's images and keywords read-only. Every search
 * reloads cardList and builds a new table model over it, and table row indices are used directly
 * as indices into cardList. Double-clicking a row or pressing the add button opens CardEditor, and
 * the table is updated from its result afterwards; the remove button asks for confirmation first.
 * When built as selectable, a choose button closes the dialog with OK and leaves the chosen card
 * in getSelection, which CardList reads.
 */
package de.lorlabex.pkv.ui;

import de.lorlabex.ButtonStyle;
import de.lorlabex.ButtonType;
import de.lorlabex.pkv.model.Card;
import de.lorlabex.pkv.model.CardTableModel;
import de.lorlabex.pkv.model.StorageManager;
import de.lorlabex.pkv.ui.base.BaseDialog;
import de.lorlabex.pkv.ui.base.ControlFactory;
import de.lorlabex.pkv.ui.base.ImageCellRenderer;
import de.lorlabex.pkv.ui.base.SearchField;
import de.lorlabex.pkv.ui.base.SearchFieldChangeListener;
import de.lorlabex.pkv.ui.base.UIUtilities;
import de.lorlabex.pkv.ui.base.WrapCellRenderer;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpringLayout;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class CardManagement extends BaseDialog implements SearchFieldChangeListener
{

	private static final long serialVersionUID = 1L;

	private JTable table;
	private JTextField txtKeywords;

	private List<Card> cardList;
	private CardTableModel model;
	private SearchField searchField;
	private ImageList imageList;
	private JButton btnChoose;

	/**
	 * Stays null unless choose ran.
	 */
	private Card selection;
	
	public CardManagement()
	{
		this(false);
	}
	
	public CardManagement(boolean selectable)
	{
		initializeComponents();
		setModal(true);
		
		// In designer mode the choose button keeps its default visibility.
		if(UIUtilities.isDesignerMode())
			return;
		
		btnChoose.setVisible(selectable);
	}

	public CardManagement(Window owner, boolean selectable)
	{
		super(owner);
		setModal(true);
		
		initializeComponents();
		
		if(UIUtilities.isDesignerMode())
			return;
		
		btnChoose.setVisible(selectable);
	}

	/**
	 * Runs on every settled selection change and shows the selected card's keywords and images; it
	 * is also called directly after a new row is selected.
	 */
	private void clicked()
	{
		System.out.println("Selection changed.");

		int index = table.getSelectedRow();

		if (index < 0)
		{
			// No card selected, for example after removing it: its details go too.
			txtKeywords.setText("");
			imageList.removeAllImages();
			return;
		}

		Card card = cardList.get(index);

		System.out.println(String.format("Selection changed, Index: %d, Card-ID: %d", index, card.getId()));

		select(card);
	}

	/**
	 * CardEditor changes the Card object itself, so on OK an existing card's row only needs
	 * storing and redrawing.
	 */
	private void doubleClicked()
	{
		final int index = table.getSelectedRow();

		if (index < 0)
			return;

		Card card = cardList.get(index);
		CardEditor cardEditor = new CardEditor(this, card);
		cardEditor.setVisible(true);

		if (cardEditor.getDialogResult() == DIALOGRESULT_OK)
		{
			// After "save as new" the editor holds the new copy
			card = cardEditor.getCard();
			// An id of zero marks the copy made by save as new; it is added to the model, and the
			// value model.add returns, minus one, is taken as the row to select.
			if (card.getId() == 0)
			{
				int i = model.add(card) - 1;
				table.setRowSelectionInterval(i, i);
				clicked(); 
			}
			else
			{
				// The existing card is stored with its new keywords and default image, and its row
				// is redrawn; select refreshes the detail pane because the selection did not
				// change, so clicked would not run on its own.
				StorageManager.getDefault().getStorage(Card.class).save(card);
				model.fireTableRowsUpdated(index, index);
				select(card);
			}
		}
	}

	private void select(Card card)
	{
		txtKeywords.setText(card.getKeywords());

		imageList.removeAllImages();
		imageList.addImages(card.getImages());
	}

	/**
	 * Starts from an empty card; on OK the editor's card, which is the copy if save as new was
	 * used, is added to the model and selected. On cancel the editor has already deleted any
	 * images it stored for it.
	 */
	private void addCard()
	{
		Card card = new Card();
		CardEditor cardEditor = new CardEditor(this, card);
		cardEditor.setVisible(true);

		if (cardEditor.getDialogResult() == DIALOGRESULT_OK)
		{
			int index = model.add(cardEditor.getCard()) - 1;
			table.setRowSelectionInterval(index, index);
			clicked(); 
		}
	}

	/**
	 * After a yes, only the model's remove is called; this method makes no storage call itself.
	 */
	private void removeCard()
	{
		int index = table.getSelectedRow();

		if (index < 0)
			return;
		
		if (JOptionPane.showConfirmDialog(this, Messages.getString("CardManagement.ConfirmRemoveMessage"),Messages.getString("CardManagement.ConfirmRemoveTitle"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
			model.remove(index);
	}

	private void initializeComponents()
	{
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e)
			{
				// A null search string adds no keyword filter, so all cards load once the window
				// first opens.
				newSearchRequest(null);
			}
		});

		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		setBounds(100, 100, 739, 399);
		setTitle(Messages.getString("CardManagement.Title"));
		JPanel contentPane = new JPanel();
		contentPane.setBorder(null);
		contentPane.setLayout(new BorderLayout(0, 0));
		setContentPane(contentPane);

		JSplitPane splitPane = new JSplitPane();
		splitPane.setBorder(null);
		splitPane.setDividerLocation(200);
		contentPane.add(splitPane, BorderLayout.CENTER);

		JPanel pnlList = new JPanel();
		splitPane.setLeftComponent(pnlList);
		pnlList.setLayout(new BorderLayout(0, 0));

		JScrollPane scrollPane = new JScrollPane();
		pnlList.add(scrollPane);

		table = ControlFactory.createJTable();
		// Single selection, so getSelectedRow names the one card the detail pane and the buttons
		// act on.
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent e)
			{
				if (e.getClickCount() == 2)
					doubleClicked();
			}
		});
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e)
			{
				// Ignores intermediate events while the selection is still being dragged, so
				// clicked runs once per change.
				if (e.getValueIsAdjusting())
					return;

				clicked();
			}
		});
		// Rows are 64 pixels high to fit the image column.
		table.setRowHeight(64);
		scrollPane.setViewportView(table);

		JPanel pnlButtonBar = new JPanel();
		pnlList.add(pnlButtonBar, BorderLayout.SOUTH);
		pnlButtonBar.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 5));

		JButton btnRemove = new JButton(Messages.getString("btnRemove.text"));
		btnRemove.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				removeCard();
			}
		});
		ButtonStyle.setButtonStyle(btnRemove, ButtonType.square);
		pnlButtonBar.add(btnRemove);
		
		JButton btnAdd = new JButton(Messages.getString("btnAdd.text"));
		btnAdd.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				addCard();
			}
		});
		ButtonStyle.setButtonStyle(btnAdd, ButtonType.square);
		pnlButtonBar.add(btnAdd);

		searchField = ControlFactory.createSearchField();
		pnlList.add(searchField, BorderLayout.NORTH);

		JPanel panel = new JPanel();
		splitPane.setRightComponent(panel);
		panel.setLayout(new BorderLayout(0, 0));

		JPanel pnlDetails = new JPanel();
		panel.add(pnlDetails, BorderLayout.CENTER);
		pnlDetails.setBorder(null);

		SpringLayout sl_pnlDetails = new SpringLayout();
		pnlDetails.setLayout(sl_pnlDetails);

		JLabel lblBilder = new JLabel(Messages.getString("CardManagement.lblBilder.text"));
		sl_pnlDetails.putConstraint(SpringLayout.NORTH, lblBilder, 5, SpringLayout.NORTH, pnlDetails);
		sl_pnlDetails.putConstraint(SpringLayout.WEST, lblBilder, 5, SpringLayout.WEST, pnlDetails);
		pnlDetails.add(lblBilder);

		imageList = new ImageList(true);
		sl_pnlDetails.putConstraint(SpringLayout.NORTH, imageList, 5, SpringLayout.SOUTH, lblBilder);
		sl_pnlDetails.putConstraint(SpringLayout.WEST, imageList, 5, SpringLayout.WEST, lblBilder);
		sl_pnlDetails.putConstraint(SpringLayout.EAST, imageList, -5, SpringLayout.EAST, pnlDetails);
		pnlDetails.add(imageList);

		JLabel lblKeywords = new JLabel(Messages.getString("CardManagement.lblTags.text"));
		sl_pnlDetails.putConstraint(SpringLayout.WEST, lblKeywords, 5, SpringLayout.WEST, pnlDetails);
		sl_pnlDetails.putConstraint(SpringLayout.SOUTH, imageList, -5, SpringLayout.NORTH, lblKeywords);
		pnlDetails.add(lblKeywords);

		txtKeywords = new JTextField();
		sl_pnlDetails.putConstraint(SpringLayout.NORTH, txtKeywords, -64, SpringLayout.SOUTH, pnlDetails);
		sl_pnlDetails.putConstraint(SpringLayout.WEST, txtKeywords, 5, SpringLayout.WEST, lblKeywords);
		sl_pnlDetails.putConstraint(SpringLayout.SOUTH, txtKeywords, -40, SpringLayout.SOUTH, pnlDetails);
		sl_pnlDetails.putConstraint(SpringLayout.EAST, txtKeywords, -5, SpringLayout.EAST, pnlDetails);
		sl_pnlDetails.putConstraint(SpringLayout.NORTH, lblKeywords, -20, SpringLayout.NORTH, txtKeywords);
		// Read-only here; keywords are edited in CardEditor.
		txtKeywords.setEditable(false);
		pnlDetails.add(txtKeywords);
		txtKeywords.setColumns(10);
		
		JPanel pnlChooseButton = new JPanel();
		FlowLayout flowLayout = (FlowLayout) pnlChooseButton.getLayout();
		flowLayout.setAlignment(FlowLayout.RIGHT);
		panel.add(pnlChooseButton, BorderLayout.SOUTH);
		
		btnChoose = new JButton(Messages.getString("CardManagement.btnChoose.text"));
		btnChoose.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				choose();
			}
		});
		pnlChooseButton.add(btnChoose);

		searchField.addSearchFieldChangeListener(this);
	}

	/**
	 * Called by the search field for each new search, and with null when the window opens.
	 */
	@Override
	public void newSearchRequest(String searchString)
	{
		String sqlWhere = "Transfer_ID is null";

		// Quotes are doubled so the search text stays inside the SQL string literal
		if (searchString != null && searchString.length() > 0)
			sqlWhere += " AND UPPER(keywords) like UPPER('%" + searchString.replace("'", "''") + "%')";

		// For the search text o'k the clause is Transfer_ID is null AND UPPER(keywords) like
		// UPPER('%o''k%'), a case-insensitive substring match; the result replaces cardList, so
		// row indices from before no longer apply.
		cardList = StorageManager.getDefault().getStorage(Card.class).get(sqlWhere);
		model = new CardTableModel(cardList);
		table.setModel(model);

		// Renderers are set after setModel, on the columns the table has for the new model: column
		// 0 draws the image and column 1 wraps the keyword text.
		TableColumnModel columnModel = table.getColumnModel();

		TableColumn imageColumn = columnModel.getColumn(0);
		imageColumn.setCellRenderer(ImageCellRenderer.get());

		TableColumn keywordsColumn = columnModel.getColumn(1);
		keywordsColumn.setCellRenderer(WrapCellRenderer.get());

		// Selecting the first row fires the selection listener, so the detail pane shows that
		// card; an empty result selects nothing.
		if(cardList.size() > 0)
			table.getSelectionModel().setSelectionInterval(0, 0);
	}

	/**
	 * Records the selected row's card and closes with OK; with no row selected the dialog stays
	 * open.
	 */
	private void choose()
	{
		final int index = table.getSelectedRow();

		if (index < 0)
			return;

		Card card = cardList.get(index);
		selection = card;
		
		System.out.println(String.format("Choose card %d", card.getId()));
		
		setDialogResult(DIALOGRESULT_OK);
		setVisible(false);
	}
	
	public Card getSelection(){
		return selection;
	}

}
