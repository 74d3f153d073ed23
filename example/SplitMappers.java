import utry.tools.ComparatorNode;
import utry.tools.MybatisResolver;

/**
 * Splits every mapper XML in a source folder into one copy per db type.
 * Usage: java -cp target/classes example/SplitMappers.java <source folder> <target folder> [dbtype ...]
 */
public class SplitMappers {

	public static void main(String[] args) {
		MybatisResolver resolver = new MybatisResolver(new ComparatorNode());
		if (args.length > 2) {
			String[] dbTypes = new String[args.length - 2];
			System.arraycopy(args, 2, dbTypes, 0, dbTypes.length);
			resolver.setdbTypes(dbTypes);
		}
		resolver.init(args[0], args[1]);
		resolver.createTargetFiles();
	}

}
