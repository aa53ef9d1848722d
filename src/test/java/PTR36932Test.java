import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Starts the built program as its users do: its own java process, java.home inside an install tree. */
public class PTR36932Test {
	static final String WEB_INF = "profiles/TIPProfile/config/cells/TIPCell/applications/isc.ear/deployments/isc/isclite.war/WEB-INF";
	static final String ENTRY_ID = "id=\"com.ibm.isclite.ISCWire\"";
	static final String END_MARKER = "</registry:registry>";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A copy of stubs/tip, which holds only components.xml. */
	private Path copyOfStandIn() throws IOException {
		Path root = tmp.newFolder().toPath();
		Path webInf = Files.createDirectories(root.resolve(WEB_INF));
		Files.copy(Paths.get("stubs", "tip", WEB_INF, "components.xml"), webInf.resolve("components.xml"));
		return root;
	}

	/** Runs the program on the install root and returns its exit code; its output goes to out. */
	private int run(Path root, File out) throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		ProcessBuilder pb = new ProcessBuilder(java, "-Djava.home=" + root.resolve("java/jre"), "-cp", "target/classes", "PTR36932");
		pb.redirectErrorStream(true).redirectOutput(out);
		return pb.start().waitFor();
	}

	private static String read(Path p) throws IOException {
		return new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
	}

	@Test
	public void patchesComponentsXml() throws Exception {
		Path root = copyOfStandIn();
		Path components = root.resolve(WEB_INF).resolve("components.xml");
		byte[] original = Files.readAllBytes(components);

		assertEquals(0, run(root, tmp.newFile()));

		String before = new String(original, StandardCharsets.UTF_8);
		before = before.substring(0, before.indexOf(END_MARKER));
		String patched = read(components);
		assertTrue(patched.startsWith(before));
		assertTrue(patched.indexOf(ENTRY_ID) > before.length());
		assertTrue(patched.contains("<registry:portletApplication " + ENTRY_ID + " name=\"ISCWire.war\"/>"));
		assertTrue(patched.endsWith(END_MARKER + System.lineSeparator()));
		assertArrayEquals(original, Files.readAllBytes(root.resolve(WEB_INF).resolve("components.xml.backup")));
		assertFalse(Files.exists(root.resolve(WEB_INF).resolve("components.xml.temp")));
	}

	@Test
	public void refuses() throws Exception {
		// A second run on a patched copy: the entry is there already.
		Path root = copyOfStandIn();
		Path components = root.resolve(WEB_INF).resolve("components.xml");
		assertEquals(0, run(root, tmp.newFile()));
		byte[] patched = Files.readAllBytes(components);
		assertEquals(1, run(root, tmp.newFile()));
		assertArrayEquals(patched, Files.readAllBytes(components));

		// No end marker: nothing is replaced and no temp file is left.
		root = copyOfStandIn();
		components = root.resolve(WEB_INF).resolve("components.xml");
		String text = read(components);
		byte[] unmarked = text.substring(0, text.indexOf(END_MARKER)).getBytes(StandardCharsets.UTF_8);
		Files.write(components, unmarked);
		assertEquals(1, run(root, tmp.newFile()));
		assertArrayEquals(unmarked, Files.readAllBytes(components));
		assertFalse(Files.exists(root.resolve(WEB_INF).resolve("components.xml.temp")));

		// The backup can't be written: components.xml stays as it is.
		root = copyOfStandIn();
		components = root.resolve(WEB_INF).resolve("components.xml");
		byte[] original = Files.readAllBytes(components);
		Files.createDirectory(root.resolve(WEB_INF).resolve("components.xml.backup"));
		assertEquals(1, run(root, tmp.newFile()));
		assertArrayEquals(original, Files.readAllBytes(components));

		// An install root without the profile.
		File out = tmp.newFile();
		assertEquals(1, run(tmp.newFolder().toPath(), out));
		assertTrue(read(out.toPath()).contains("invalid TIP Profile"));
	}
}
