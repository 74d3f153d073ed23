/*
 * Tests that MybatisResolver reads every mapper XML in a source folder and writes one copy per
 * database type into a target folder, keeping for each element the variant whose dbtype matches
 * that folder. Each test builds input files under a temporary folder, calls init and then
 * createTargetFiles, and reads the results back. The type list is shared state set through
 * ConfigDocumentCreate, so it is restored after every test.
 */
package utry.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MybatisResolverTest {

	/**
	 * Read once when the class loads, before any test changes it; the first test expects this
	 * default to be mysql, oracle and sqlserver.
	 */
	private static final String[] DEFAULT_TYPES = ConfigDocumentCreate.getdBTypes();
	private static final String HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<!DOCTYPE mapper PUBLIC \"-//mybatis.org//DTD Mapper 3.0//EN\" \"mybatis-3-mapper.dtd\">\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Needed because setdbTypes on any resolver changes the type list for all later resolvers, as
	 * the second test shows by setting it on a throwaway instance.
	 */
	@After
	public void restoreTypes() {
		ConfigDocumentCreate.setdBTypes(DEFAULT_TYPES);
	}

	/**
	 * Every call writes into the same "in" folder, so files from several calls end up side by
	 * side.
	 */
	private File source(String name, String body) throws IOException {
		File dir = new File(tmp.getRoot(), "in");
		dir.mkdirs();
		Files.write(new File(dir, name).toPath(), body.getBytes(StandardCharsets.UTF_8));
		return dir;
	}

	private File mapper(String elements) throws IOException {
		return source("UserMapper.xml", HEADER + "<mapper namespace=\"a.UserMapper\">\n" + elements + "</mapper>\n");
	}

	/**
	 * A second call in one test writes into the same "out" folder, replacing the files of the
	 * first run.
	 */
	private File run(Comparator comparator, File in) {
		File out = new File(tmp.getRoot(), "out");
		MybatisResolver resolver = new MybatisResolver(comparator);
		resolver.init(in.getPath(), out.getPath());
		resolver.createTargetFiles();
		return out;
	}

	private String read(File out, String dbtype) throws IOException {
		return new String(Files.readAllBytes(new File(out, dbtype + "/UserMapper.xml").toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void splitsEachMapperIntoOneCopyPerType() throws IOException {
		mapper("<resultMap id=\"m\" type=\"U\"/>\n"
				+ "<select id=\"page\">select plain</select>\n"
				+ "<select id=\"page\" dbtype=\"oracle\">select rownum</select>\n");
		// Neither the text file nor the XML with a configuration root may appear in the output;
		// only the mapper file is expected in each type folder.
		source("notes.txt", "not a mapper");
		File in = source("Config.xml", "<configuration><select id=\"x\">select x</select></configuration>");
		File out = run(new ComparatorNode(), in);
		String[] types = out.list();
		Arrays.sort(types);
		assertArrayEquals(new String[] {"mysql", "oracle", "sqlserver"}, types);
		for (String type : DEFAULT_TYPES) {
			assertArrayEquals(new String[] {"UserMapper.xml"}, new File(out, type).list());
			String text = read(out, type);
			assertTrue(text.contains("<!DOCTYPE mapper PUBLIC \"-//mybatis.org//DTD Mapper 3.0//EN\" \"mybatis-3-mapper.dtd\">"));
			assertTrue(text.contains("namespace=\"a.UserMapper\""));
			assertTrue(text.contains("<resultMap id=\"m\" type=\"U\"/>"));
			// The dbtype attribute is expected to be removed from the copies.
			assertFalse(text.contains("dbtype"));
			assertEquals(type.equals("oracle"), text.contains("select rownum"));
			assertEquals(!type.equals("oracle"), text.contains("select plain"));
		}
	}

	@Test
	public void setdbTypesChoosesTheTargetFolders() throws IOException {
		File in = mapper("<select id=\"q\">select 1</select>\n<select id=\"q\" dbtype=\"db2\">select 2</select>\n");
		new MybatisResolver(null).setdbTypes(new String[] {"db2", "h2"});
		File out = run(new ComparatorNode(), in);
		String[] types = out.list();
		Arrays.sort(types);
		assertArrayEquals(new String[] {"db2", "h2"}, types);
		assertTrue(read(out, "db2").contains("select 2"));
		assertTrue(read(out, "h2").contains("select 1"));
	}

	@Test
	public void comparatorPutsTypedElementsBeforeUntypedOnes() throws IOException {
		File in = mapper("<select id=\"q\">select any</select>\n<select id=\"q\" dbtype=\"mysql\">select my</select>\n");
		File out = run(new ComparatorNode(), in);
		assertTrue(read(out, "mysql").contains("select my"));
		assertFalse(read(out, "mysql").contains("select any"));
		assertTrue(read(out, "oracle").contains("select any"));

		// With a null comparator the choice flips: mysql keeps the untyped select instead of the
		// mysql one.
		out = run(null, in);
		assertTrue(read(out, "mysql").contains("select any"));
		assertFalse(read(out, "mysql").contains("select my"));
	}

	@Test
	public void missingSourceFolderWritesNothing() {
		File out = run(new ComparatorNode(), new File(tmp.getRoot(), "absent"));
		assertFalse(out.exists());
	}

	@Test
	public void idsAndDbtypesDecideWhatIsCopied() throws IOException {
		File in = mapper("<resultMap id=\"same\" type=\"ResultMapSame\"/>\n"
				+ "<select id=\"same\">select same</select>\n"
				+ "<select>select noid</select>\n"
				+ "<select id=\"\">select emptyid</select>\n"
				+ "<select id=\"cased\" dbtype=\"MySQL\">select cased</select>\n"
				+ "<select id=\"other\" dbtype=\"db2\">select other</select>\n"
				+ "<cache eviction=\"LRU\"/>\n<cache dbtype=\"oracle\" eviction=\"FIFO\"/>\n"
				+ "<cache-ref namespace=\"a.Other\"/>\n");
		// Expected: elements sharing an id but differing in tag are both kept, selects with no or
		// an empty id are dropped, dbtype matches ignore case, a dbtype outside the list is
		// dropped, and cache elements without ids are still chosen by dbtype.
		File out = run(new ComparatorNode(), in);
		for (String type : DEFAULT_TYPES) {
			String text = read(out, type);
			assertTrue(text.contains("ResultMapSame"));
			assertTrue(text.contains("select same"));
			assertFalse(text.contains("select noid"));
			assertFalse(text.contains("select emptyid"));
			assertEquals(type.equals("mysql"), text.contains("select cased"));
			assertFalse(text.contains("select other"));
			assertTrue(text.contains(type.equals("oracle") ? "<cache eviction=\"FIFO\"/>" : "<cache eviction=\"LRU\"/>"));
			// Splitting on "<cache " gives one more part than there are matches, so this checks
			// that exactly one cache element survives; "<cache-ref" does not match because of the
			// space.
			assertEquals(1, text.split("<cache ").length - 1);
			assertTrue(text.contains("<cache-ref namespace=\"a.Other\"/>"));
		}
	}

}
