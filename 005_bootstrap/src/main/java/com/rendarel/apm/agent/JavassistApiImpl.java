/*
 * Parses raw class-file bytes with Javassist's ClassFile and reports which of the requested
 * interfaces the class itself declares; isRunnable and isCallable are single-name checks built on
 * matchInterface.
 */
package com.rendarel.apm.agent;

import com.rendarel.apm.bootstrap.api.JavassistAPI;

import javassist.bytecode.ClassFile;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads the interfaces a class file declares, without loading anything.
 */
public class JavassistApiImpl implements JavassistAPI {

    @Override
    public List<String> matchInterface(List<String> interfaceName, byte[] ctClassBytes) {
        // Missing input gives an empty list, as do bytes that fail to parse.
        if (interfaceName == null || interfaceName.isEmpty() || ctClassBytes == null) {
            return Collections.emptyList();
        }
        String[] declared;
        try {
            ClassFile cf = new ClassFile(new DataInputStream(new ByteArrayInputStream(ctClassBytes)));
            // Only interfaces listed in this class file are seen, so one inherited from a
            // superclass does not match.
            declared = cf.getInterfaces();
        } catch (Exception e) {
            return Collections.emptyList();
        }
        List<String> result = new ArrayList<String>();
        for (String name : interfaceName) {
            // Matching uses the dotted form, but the name is returned as given: java/lang/Runnable
            // matches java.lang.Runnable and comes back with slashes.
            String dotted = name.replace('/', '.');
            for (String d : declared) {
                if (d.equals(dotted)) {
                    result.add(name);
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public boolean isRunnable(byte[] ctClassBytes) {
        return !matchInterface(Collections.singletonList("java.lang.Runnable"), ctClassBytes).isEmpty();
    }

    @Override
    public boolean isCallable(byte[] ctClassBytes) {
        return !matchInterface(Collections.singletonList("java.util.concurrent.Callable"), ctClassBytes).isEmpty();
    }
}
