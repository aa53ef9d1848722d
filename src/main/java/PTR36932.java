/*
 * Adds a fixed ISCWire registry entry to a components.xml found under the installation that runs
 * this JVM. main locates the file from java.home and checks each directory on the way.
 * createNewFile then writes a .temp copy with the entry inserted. Only if that succeeds is the
 * original copied to .backup, deleted, and replaced by renaming the temp file. Every failure
 * prints a message and exits with status 1, and success exits with 0.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * 
 * Patches the TIP components.xml file by adding the ISCWire registry entry before the closing
 * registry marker. The added entry looks like below.
 * 
	 	<registry:component contextRoot="cells/TIPCell/applications/isc.ear/deployments/isc/ISCWire.war/WEB-INF" id="com.ibm.isclite.ISCWire" version="1.0.0">
			<registry:title uniqueName="com.ibm.isclite.ISCWire.app">
		        <base:nls-ref key="isc.app.title" locationName="classes/com/ibm/isclite/ISCWire/nl/ISCWire" />
		    </registry:title>
		    <registry:portletApplication id="com.ibm.isclite.ISCWire" name="ISCWire.war" /> 
		</registry:component>
	*
	*A components.xml.backup copy of the original file is created prior to patching the file. 
	* 
	*/
    
public class PTR36932 {
	static final String sep = System.getProperty("file.separator");
	/**
	 * Joins the lines of the inserted entry, so the added block uses the platform's line endings.
	 */
	static final String lsep = System.getProperty("line.separator");
	
	/**
	 * Copies raw bytes in 1024-byte chunks. Any IOException ends the process with status 1, so
	 * main never reaches the delete step without a backup.
	 */
	private static void copyFile(File source, File dest) {
		InputStream inStream = null;
		OutputStream outStream = null;
		int length;
		System.out.println("Copying components.xml to components.xml.backup...");
		try {
			
 
    	    	inStream = new FileInputStream(source);
    	    	outStream = new FileOutputStream(dest);
 
    	    	byte[] buffer = new byte[1024];  
    	 
    	    	while ((length = inStream.read(buffer)) > 0) {
    	    		outStream.write(buffer, 0, length);
    	    	}
 
			inStream.close();
			outStream.close();
    	 
			System.out.println("File has copied successfully...");
    	    	
		}catch(IOException e) {
    	    	e.printStackTrace();
			System.err.println("Error: components.xml.backup could not be written");
			System.err.println("Exiting...");
			System.exit(1);
		}
   	}
	
	/**
	 * Streams the source line by line into destF, printing newText just before any line that
	 * contains the end marker. newText already ends in lsep and println adds another, so a blank
	 * line follows the block. For example, lines "<registry:registry>", "x",
	 * "</registry:registry>" become "<registry:registry>", "x", the six entry lines, a blank line,
	 * then "</registry:registry>".
	 */
	static boolean createNewFile(File sourceF, File destF) {
		BufferedReader br = null;
		PrintWriter pw = null;
		String line = null;
		boolean endm = false;
		String newText = "<registry:component contextRoot=\"cells/TIPCell/applications/isc.ear/deployments/isc/ISCWire.war/WEB-INF\" id=\"com.ibm.isclite.ISCWire\" version=\"1.0.0\">"+lsep+
				"<registry:title uniqueName=\"com.ibm.isclite.ISCWire.app\">"+lsep+
				"<base:nls-ref key=\"isc.app.title\" locationName=\"classes/com/ibm/isclite/ISCWire/nl/ISCWire\"/>"+lsep+
				"</registry:title>"+lsep+
				"<registry:portletApplication id=\"com.ibm.isclite.ISCWire\" name=\"ISCWire.war\"/>"+lsep+
				"</registry:component>"+lsep;
		
		try {
			br = new BufferedReader(new FileReader(sourceF));
			pw = new PrintWriter(new FileWriter(destF));
			while((line = br.readLine()) != null) {
				// The duplicate test runs on every line before the marker test. An existing entry
				// anywhere stops the run, deletes the temp file and leaves the original untouched.
				if(line.indexOf("id=\"com.ibm.isclite.ISCWire\"") != -1){
					System.err.println("Error: ISCWire entry already exists in components.xml");
					System.err.println("Exiting...");
					br.close();
					pw.close();
					try {
						destF.delete();
					}
					catch(Exception e) {}
					System.exit(1);
				}
				if(line.indexOf("</registry:registry>") != -1) {
					System.out.println("End marker found...");
					pw.println(newText);
					endm = true;
				}
				
				pw.println(line);
			}
			
			br.close();
			pw.close();
		} catch(Exception e) {
			e.printStackTrace();
			endm = false;
		}
		// PrintWriter throws no write errors; checkError reports them.
		return endm && !pw.checkError();
	}
	
	public static void main(String[] args) {
		String jhome = System.getProperty("java.home");	
		System.out.println("java.home: "+jhome);
		File tiphome = new File(jhome);		
		// Takes the install root as two levels above java.home. For example, "/opt/tip/java/jre"
		// gives "/opt/tip".
		tiphome = tiphome.getParentFile().getParentFile();
		System.out.println("TIP HOME: "+tiphome);
		if(!tiphome.isDirectory()) {
			System.err.println("Error: invalid TIP HOME");
			System.err.println("Exiting...");
			System.exit(1);
		}	
		String tipprofile = tiphome.getAbsolutePath()+sep+"profiles"+sep+"TIPProfile";
		System.out.println("TIP PROFILE: "+tipprofile);
		File tipprof = new File(tipprofile);
		if(!tipprof.isDirectory()) {
			System.err.println("Error: invalid TIP Profile");
			System.err.println("Exiting...");
			System.exit(1);
		}		
		String compsfile = tipprofile+sep+"config"+sep+"cells"+sep+"TIPCell"+sep+"applications"+sep+"isc.ear"+sep+"deployments"+sep+"isc"+sep+"isclite.war" +sep+"WEB-INF" +sep+"components.xml";
		System.out.println("components.xml: "+compsfile);	
		File components = new File(compsfile);
		// canRead is false both for a missing file and for an unreadable one.
		if(!components.canRead()) {
			System.err.println("Error: invalud components.xml file");
			System.err.println("Exiting...");
			System.exit(1);
		}
		//Create new file with the ISC entry
		File tempfile = new File(compsfile+".temp");
		// False means no line held the end marker or the temp file could not be written, so
		// nothing is replaced.
		if(!createNewFile(components, tempfile)) {
			System.err.println("Error: end marker not found in components.xml, or components.xml.temp not written");
			System.err.println("Exiting...");
			try {
				tempfile.delete();
			}catch(Exception e) {}
			System.exit(1);
		}
		
		File compsfileback = new File(compsfile+".backup");
		// The backup is taken after the checks pass and before any change; an existing .backup file is overwritten.
		copyFile(components, compsfileback);
		// With ownerOnly true these calls set only the owner's permission bits and leave others'
		// bits as they were.
		compsfileback.setReadable(true, true);
		compsfileback.setExecutable(true, true);
		compsfileback.setWritable(true, true);
		
		// The original is removed first because File.renameTo may fail on some platforms when the
		// target already exists.
		components.delete();
		if(!tempfile.renameTo(components)) {
			System.err.println("Error: components.xml.temp could not be renamed to components.xml; the original is in components.xml.backup");
			System.err.println("Exiting...");
			System.exit(1);
		}
		components.setReadable(true,true);
		components.setExecutable(true,true);
		components.setWritable(true,true);
		System.out.println("\ncomponents.xml has been successfully patched. ");
		System.exit(0);
		
	}
}
