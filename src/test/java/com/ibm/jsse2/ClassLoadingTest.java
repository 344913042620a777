/*
 * Finds every compiled class under com/ibm/jsse2 beside SSLLogger, then loads and initializes each
 * one, so a failing static initializer is reported under its class name. The log formatter class
 * is skipped, and logging must still be off afterwards.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** The string tables are empty: every class must still load, but for the log formatter, whose patterns are hidden. */
class ClassLoadingTest {

    @Test
    void everyClassLoads() throws Exception {
        // The code source must be a class directory, because the walk resolves a package path
        // under it.
        Path root = Path.of(SSLLogger.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        List<String> names;
        try (Stream<Path> files = Files.walk(root.resolve("com/ibm/jsse2"))) {
            names = files.map(root::relativize).map(Path::toString).filter(name -> name.endsWith(".class"))
                    .map(name -> name.replace('/', '.').replaceAll("\\.class$", ""))
                    .collect(Collectors.toList());
        }
        // Fails when the walk finds too few classes, so the loop cannot pass by loading nothing.
        assertTrue(names.size() > 60);
        for (String name : names) {
            if (!name.equals("com.ibm.jsse2.SSLLogger$LogFormatter")) {
                // Passing true runs the static initializers, and the class name is the failure
                // message.
                assertDoesNotThrow(() -> Class.forName(name, true, getClass().getClassLoader()), name);
            }
        }
        assertFalse(SSLLogger.isOn);
    }
}
