import java.io.File;
import java.nio.file.Files;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.SimpleRemapper;

/**
 * Build step, not part of the game: moves a compiled class into a package. Java source in a
 * package can't name a class of the unnamed package, yet the hosting site's zonejeux.ZJScoreThread
 * takes an Alchemy; its stand-in is compiled without a package and moved here.
 * Arguments: the classes folder, the class's name now, its name in the package.
 */
public class MoveToPackage
{
	public static void main(String[] args) throws Exception
	{
		File aFrom = new File(args[0], args[1] + ".class");
		if (!aFrom.exists())
			return;

		ClassWriter aWriter = new ClassWriter(0);
		new ClassReader(Files.readAllBytes(aFrom.toPath())).accept(new ClassRemapper(aWriter, new SimpleRemapper(args[1], args[2])), 0);

		File aTo = new File(args[0], args[2] + ".class");
		aTo.getParentFile().mkdirs();
		Files.write(aTo.toPath(), aWriter.toByteArray());
		aFrom.delete();
	}
}
