import com.deltopia.io.FileType;
import com.deltopia.io.IFile;
import com.garmedor.App;
import com.garmedor.UriInfo;
import com.garmedor.script.Role;
import com.garmedor.vfs.internal.VfsFile;
import com.garmedor.vfs.internal.VfsResourceFactory;
import com.garmedor.vfs.internal.ui.dialogs.RemoteResourceSheet;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;

/** Plays the program's part: picks a folder on a local FTP server through the sheet, then lists it. */
public class PickRemote {
  public static void main(String[] args) throws Exception {
    // An FTP server on 127.0.0.1:2121 over a new folder, user "guest", password "guest".
    Path root = Files.createTempDirectory("pick");
    Files.writeString(root.resolve("a.txt"), "alpha");
    Files.createDirectory(root.resolve("docs"));
    FtpServerFactory factory = new FtpServerFactory();
    ListenerFactory listener = new ListenerFactory();
    listener.setServerAddress("127.0.0.1");
    listener.setPort(2121);
    factory.addListener("default", listener.createListener());
    BaseUser user = new BaseUser();
    user.setName("guest");
    user.setPassword("guest");
    user.setHomeDirectory(root.toString());
    factory.getUserManager().save(user);
    FtpServer server = factory.createServer();
    server.start();

    // The program records each location it opens; the sheet starts on the most recent one.
    App.instance().docBoss().addRecentUriInfo(new UriInfo("ftp://guest:guest@127.0.0.1:2121/", FileType.FOLDER,
        null, "ftp://guest@127.0.0.1:2121/", null), Role.SOURCE);
    UriInfo mru = App.instance().docBoss().recentUriInfos(FileType.FOLDER, Role.SOURCE).get(0);
    RemoteResourceSheet sheet = new RemoteResourceSheet(Role.SOURCE, false, true, "Source", new PreferenceStore(), mru);
    // No one can click under Xvfb, so press OK, the sheet's default button, once it is up.
    Display.getDefault().asyncExec(() -> sheet.getShell().getDefaultButton().notifyListeners(SWT.Selection, new Event()));
    UriInfo chosen = sheet.show();
    System.out.println("chosen: " + chosen);

    VfsFile folder = new VfsFile(VfsResourceFactory.staticResolveFile(chosen, false), null);
    for (IFile file : folder.listFiles(0, new NullProgressMonitor())) {
      System.out.println((file.isDirectory(false) ? "folder " : "file   ") + file.getName());
    }
    server.stop();
  }
}
