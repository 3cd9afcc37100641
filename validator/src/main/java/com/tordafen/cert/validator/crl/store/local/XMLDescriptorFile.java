/*
 * Keeps a JAXB CRLLocalStoreType tree in memory and mirrors it to one XML file. The constructor
 * loads the file at once. A missing file is created with an empty tree, and a file that fails to
 * parse is deleted and replaced by an empty tree, so a constructed instance has a root. save
 * writes the tree back as UTF-8 without indentation, and two instances are equal when they hold
 * equal File objects.
 */
package com.tordafen.cert.validator.crl.store.local;

import com.tordafen.cert.validator.crl.store.local.jaxb.CRLLocalStoreType;
import com.tordafen.commons.utils.LPLogger;
import com.tordafen.fileutils.FileUtilities;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.Unmarshaller;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

class XMLDescriptorFile {

    private static final LPLogger logger = LPLogger.getLogger(XMLDescriptorFile.class);

    private File file;
    /**
     * Set by load and written to disk only by save.
     */
    private CRLLocalStoreType root;

    public XMLDescriptorFile(File file) throws IOException {

        this.file = file;

        // load the XML file
        load();
    }

    File getFile() {
        return file;
    }

    CRLLocalStoreType getRoot() {
        return root;
    }

    private void load() throws IOException {
        if (file.isFile()) {

            try (InputStream input = new FileInputStream(file)) {

                JAXBContext jaxbContext = JAXBContext.newInstance(CRLLocalStoreType.class);
                Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();

                // unmarshall the XML file
                root = (CRLLocalStoreType) unmarshaller.unmarshal(input);

            } catch (Exception e) {
                // ignore and generate a new configuration file
                logger.warn(e.getMessage(), e);

                // The unreadable file is deleted before an empty tree is written, so its earlier
                // content is not kept.
                FileUtilities.delete(file);
                root = new CRLLocalStoreType();
                save();
            }

        } else {

            // create the parent directory of the file
            File parentDirectory = file.getParentFile();
            if (parentDirectory != null) {
                parentDirectory.mkdirs();
            }

            // create the configuration file
            if (file.createNewFile()) {
                logger.debug("Created: " + file);
            }

            // save an empty configuration store
            root = new CRLLocalStoreType();
            save();
        }
    }

    /**
     * Synchronized so saves on the same instance do not overlap. Each call truncates and rewrites
     * the whole file.
     */
    public synchronized void save() throws IOException {

        Marshaller marshaller = createMarshaller();

        // create the parent directories
        file.getParentFile().mkdirs();

        try (OutputStream output = new FileOutputStream(file)) {

            // marshall the XML file...
            marshaller.marshal(root, output);

        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Creates the marshaller.
     */
    private Marshaller createMarshaller() throws IOException {

        try {
            // The context is built from the root's runtime class on every save.
            JAXBContext jaxbContext = JAXBContext.newInstance(root.getClass());
            Marshaller marshaller = jaxbContext.createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_ENCODING, StandardCharsets.UTF_8.name());
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.FALSE);
            return marshaller;

        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    @Override
    public boolean equals(Object obj) {

        // The instanceof test also returns false for null.
        if (!(obj instanceof XMLDescriptorFile)) {
            return false;
        }

        if (obj == this) {
            return true;
        }

        return file.equals(((XMLDescriptorFile) obj).getFile());
    }

    @Override
    public int hashCode() {
        return file.hashCode();
    }
}
