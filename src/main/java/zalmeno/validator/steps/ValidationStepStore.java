/*
 * Finds the validation steps of a package at run time. It lists the class files of every classpath
 * root that holds the package, whether a jar or a directory, and keeps concrete ValidationStep
 * subclasses that carry StepOrder. It then instantiates them with their no-argument constructors
 * and returns them sorted by order.
 */
package zalmeno.validator.steps;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.jar.JarEntry;

import zalmeno.validator.steps.annotations.StepOrder;

/**
 * The validation steps of a signature format.
 */
public abstract class ValidationStepStore {

	public abstract LinkedList<ValidationStep> getSteps();

	/**
	 * Every validation step class of the package that carries {@link StepOrder}, made and sorted by
	 * its order.
	 */
	protected LinkedList<ValidationStep> getSteps(String packageName) {
		// Turns "a.b.c" into the resource path "a/b/c".
		String path = packageName.replace('.', '/');
		ClassLoader loader = getClass().getClassLoader();
		List<Class<?>> types = new ArrayList<Class<?>>();
		try {
			// One package may be spread over several roots, for example a jar and a classes
			// folder. Classes found in both are loaded, and therefore instantiated, twice.
			for (URL url : Collections.list(loader.getResources(path))) {
				for (String className : classNames(url, path)) {
					// Loading without initializing means static initializers run only for the
					// classes that are instantiated.
					Class<?> type = Class.forName(packageName + "." + className, false, loader);
					if (ValidationStep.class.isAssignableFrom(type) && type.isAnnotationPresent(StepOrder.class)
							&& !Modifier.isAbstract(type.getModifiers())) {
						types.add(type);
					}
				}
			}
			// The sort is stable, so steps with equal order keep the order in which they were
			// found.
			types.sort(Comparator.comparingInt(type -> type.getAnnotation(StepOrder.class).order()));
			LinkedList<ValidationStep> steps = new LinkedList<ValidationStep>();
			for (Class<?> type : types) {
				// Each class needs an accessible no-argument constructor. If any one fails, the
				// whole load fails.
				steps.add((ValidationStep) type.getDeclaredConstructor().newInstance());
			}
			return steps;
		} catch (IOException | URISyntaxException | ReflectiveOperationException e) {
			// Every I/O, URI or reflection failure becomes an unchecked IllegalStateException
			// naming the package.
			throw new IllegalStateException("Unable to load the validation steps of " + packageName, e);
		}
	}

	/** The simple names of the classes in the package folder, in a jar or a directory. */
	private static List<String> classNames(URL url, String path) throws IOException, URISyntaxException {
		List<String> names = new ArrayList<String>();
		URLConnection connection = url.openConnection();
		if (connection instanceof JarURLConnection) {
			for (JarEntry entry : Collections.list(((JarURLConnection) connection).getJarFile().entries())) {
				String name = entry.getName();
				// Keeps only the package's direct entries. With path "a/b", "a/b/X.class" gives
				// "X", while "a/b/c/Y.class" has a '/' after the prefix and is skipped. Nested
				// classes such as "X$Y" are kept.
				if (name.startsWith(path + "/") && name.endsWith(".class")
						&& name.indexOf('/', path.length() + 1) < 0) {
					names.add(name.substring(path.length() + 1, name.length() - ".class".length()));
				}
			}
		} else {
			// Any non-jar URL is treated as a file-system directory. Subdirectories are listed,
			// but they are dropped because they lack the .class suffix.
			for (String name : new File(url.toURI()).list()) {
				if (name.endsWith(".class")) {
					names.add(name.substring(0, name.length() - ".class".length()));
				}
			}
		}
		return names;
	}
}
