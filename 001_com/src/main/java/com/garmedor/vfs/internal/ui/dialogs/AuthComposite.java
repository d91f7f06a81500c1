/*
 * A dialog page shows a bold, read-only URI and a read-only combo of recently used URIs, both
 * limited to one VFS service's scheme. createControls builds the URI text and then the recent row,
 * and it must run before fillRecentCombo, installListeners or setMruUriInfo, because they use
 * cbRecent and txtUri. fillRecentCombo loads recent entries from the application and moves the MRU
 * entry to the top. A combo selection and setMruUriInfo both lead to uriInfoChanged, which stores
 * the current UriInfo, merges its properties into props, redraws the URI and calls the do-nothing
 * hook updateButtons.
 */
package com.garmedor.vfs.internal.ui.dialogs;

import com.garmedor.App;
import com.garmedor.UriInfo;
import com.garmedor.ui.UIUtil;
import com.garmedor.ui.dialogs.AlertComposite;
import com.garmedor.vfs.internal.Msg;
import com.deltopia.io.FileType;
import com.deltopia.io.UriInfoKey;
import com.deltopia.io.VfsService;
import com.deltopia.io.VfsUtil;
import com.deltopia.jface.util.DialogUtil;
import com.deltopia.util.logging.Logger;
import com.deltopia.util.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.vfs2.provider.UriParser;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

public class AuthComposite extends AlertComposite {

  private final static Logger LOG = LoggerFactory.getLogger(AuthComposite.class);

  /**
   * Its items are index-aligned with recentUris, so a selection index picks the matching UriInfo.
   */
  private Combo cbRecent;

  private RemoteResourceSheet.IResourceDialogInfo dialogInfo;

  /**
   * Zero means not yet measured; once set, every label given to setLabelWidthHint gets the same
   * width so the labels line up.
   */
  private int labelWidthHint;

  protected UriInfo mruUriInfo;

  /**
   * Created lazily by props(); setMruUriInfo may replace it with a copy of the MRU's properties.
   */
  protected Map<UriInfoKey, Object> props;

  /**
   * Every add or remove here is mirrored on cbRecent to keep the indices equal.
   */
  private final List<UriInfo> recentUris;

  private VfsService service;

  protected StyledText txtUri;

  protected UriInfo uriInfo;

  public AuthComposite(Composite parent, int style, VfsService service,
      RemoteResourceSheet.IResourceDialogInfo dlgInfo) {
    // No controls are built here, so a caller has to run createControls before using the other
    // methods.
    super(parent, style);

    recentUris = new ArrayList<UriInfo>();

    // ------------------------
    // --- Internal members ---
    // ------------------------
    if (service == null) {
      throw new NullPointerException("service");
    }
    this.service = service;

    if (dlgInfo == null) {
      throw new NullPointerException("dlgInfo");
    }
    dialogInfo = dlgInfo;
  }

  /**
   * Add this given {@link UriInfo} to the {@link #recentUris} list and to the
   * recent-combo
   */
  private void addRecentUri(UriInfo uriInfo) {
    // The scheme is taken from the display URI, while fillRecentCombo has already filtered on the
    // raw uri().
    String uri = uriInfo.displayUri();
    String scheme = UriParser.extractScheme(uri);
    if (service().scheme().equals(scheme)) {
      // A cloud scheme shows the display form built by constructUri; any other scheme shows the
      // display URI as it is.
      String item = VfsUtil.isCloudScheme(scheme)
          ? constructUri(uriInfo, true)
          : uri;
      cbRecent.add(item);
      // It is added to both the combo and the list in the same order, which keeps the index
      // alignment.
      recentUris.add(uriInfo);
    }
  }

  private void computeLabelWidthHint(Control label) {
    // The width is measured from the initial-path message filled with the file or folder word, so
    // it depends on the dialog type.
    String path = NLS.bind(Msg.RemoteResourceDialog_initialPath,
        dialogInfo().isFileDialog()
            ? Msg.RemoteResourceDialog_file
            : Msg.RemoteResourceDialog_folder);
    labelWidthHint = UIUtil.stringExtent(path, label);
  }

  /**
   * Hook that returns an empty string here; showUri calls it with a null UriInfo to build the text
   * from the page's current state.
   */
  protected String constructUri(UriInfo uriInfo, boolean forDisplay) {
    return "";
  }

  protected void createControls() {
    GridLayout layout = new GridLayout();
    setLayout(layout);
    createUriControl();
    createRecentControl();
  }

  protected void createRecentControl() {
    Composite cmp = DialogUtil.createComposite(this, 2, 769, false);
    Label label = new Label(cmp, SWT.NONE);
    label.setText(Msg.RemoteResourceDialog_recent);
    setLabelWidthHint(label);
    // READ_ONLY limits the choice to entries from the recent list.
    cbRecent = new Combo(cmp, SWT.DROP_DOWN | SWT.BORDER | SWT.READ_ONLY);
    cbRecent.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
  }

  private void createUriControl() {
    txtUri = new StyledText(this, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP);
    txtUri.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
    // The text takes the composite's background so it looks like a label.
    txtUri.setBackground(getBackground());
  }

  protected RemoteResourceSheet.IResourceDialogInfo dialogInfo() {
    return dialogInfo;
  }

  protected void fillRecentCombo() {
    // Recent entries are fetched by resource type and dialog role.
    FileType resType = dialogInfo.isFileDialog() ? FileType.FILE : FileType.FOLDER;
    List<UriInfo> uriInfos = App.instance().docBoss().recentUriInfos(resType,
        dialogInfo.role());

    final String scheme = service.scheme();
    for (UriInfo uriInfo : uriInfos) {
      if (scheme.equals(UriParser.extractScheme(uriInfo.uri()))) {
        addRecentUri(uriInfo);
      }
    }

    int itemCount = cbRecent.getItemCount();
    // With an empty combo there is nothing to select, so the MRU is not inserted.
    if (itemCount > 0) {
      selectMruUriInRecentCombo();
    }
  }

  protected UriInfo getMruUriInfo() {
    return mruUriInfo;
  }

  protected void installListeners() {
    cbRecent.addListener(SWT.Selection, new Listener() {
      @Override
      public void handleEvent(Event event) {
        int selIx = cbRecent.getSelectionIndex();
        // An index of -1 means no selection; uriInfoChanged then logs a warning and does nothing.
        uriInfoChanged(selIx == -1 ? null : recentUris.get(selIx));
      }
    });
  }

  private String mruUri() {
    return mruUriInfo != null ? mruUriInfo.uri() : "";
  }

  protected final Map<UriInfoKey, Object> props() {
    if (props == null) {
      props = new HashMap<UriInfoKey, Object>(2);
    }
    return props;
  }

  private void selectMruUriInRecentCombo() {
    if (mruUriInfo == null) {
      return;
    }

    String uri = mruUri();
    // The check holds only if an accepted MRU has a non-empty uri().
    assert !uri.isEmpty();
    // If the MRU is already first it is only selected. Otherwise it is inserted at index 0 as its
    // raw uri(), and its entry further down, if any, is removed.
    int uriIx = recentUris.indexOf(mruUriInfo);
    if (uriIx == 0) { // No need to add
      cbRecent.select(0);
    } else {
      if (uriIx > 0) {
        cbRecent.remove(uriIx);
        recentUris.remove(uriIx);
      }
      cbRecent.add(uri, 0);
      // keep the list aligned with the combo items
      recentUris.add(0, mruUriInfo);
      cbRecent.select(0);
      // The drop-down grows to show every item without scrolling.
      cbRecent.setVisibleItemCount(cbRecent.getItemCount());
    }
  }

  protected VfsService service() {
    return service;
  }

  protected void setLabelWidthHint(Control label) {
    // The first label passed in decides the width for all later labels.
    if (labelWidthHint == 0) {
      computeLabelWidthHint(label);
    }
    GridData data = new GridData();
    data.widthHint = labelWidthHint;
    label.setLayoutData(data);
  }

  /**
   * Set the MRU value for this page
   */
  public void setMruUriInfo(UriInfo uriInfo) {
    // A null argument yields an empty string, fails the remote check and leaves the previous MRU
    // in place.
    String uri = uriInfo != null ? uriInfo.displayUri() : "";
    String scheme = UriParser.extractScheme(uri);
    // If a URI is not remote or has another scheme, it is ignored; if an earlier MRU exists, that
    // one is re-applied below.
    if (VfsUtil.hasRemoteScheme(uri) &&
        service().scheme().equals(scheme)) {
      mruUriInfo = uriInfo;
      
      Map<UriInfoKey, Object> props = mruUriInfo.properties();
      if (!props.isEmpty()) {
        // A copy is taken so that putAll in uriInfoChanged does not write into the UriInfo's own
        // map.
        this.props = new HashMap<UriInfoKey, Object>(props);
      }
    }

    if (mruUriInfo != null) {
      uriInfoChanged(mruUriInfo);
    }
  }

  protected void showUri() {
    // uri
    String strUri = constructUri(null, true);
    txtUri.setText(strUri);

    // The whole text is styled bold, from 0 to its length.
    StyleRange styleRange = new StyleRange();
    styleRange.start = 0;
    styleRange.length = strUri.length();
    styleRange.fontStyle = SWT.BOLD;
    txtUri.setStyleRange(styleRange);
  }

  protected void uriInfoChanged(UriInfo uriInfo) {
    if (uriInfo == null) {
      LOG.warn("uriInfo = null");
      return;
    }
    this.uriInfo = uriInfo;

    // props
    Map<UriInfoKey, Object> props = uriInfo.properties();
    // Properties are merged into the existing map, not swapped in, so earlier keys stay unless
    // overwritten.
    if (!props.isEmpty()) {
      this.props = props();
      this.props.putAll(props);
    }

    showUri();

    // Hook that does nothing here.
    updateButtons(uriInfo);
  }

  protected void updateButtons(UriInfo uriInfo) {
  }

}
