package com.velletor.io;

import java.io.File;

import com.velletor.io.dto.ProjectDTO;
import com.velletor.io.mapper.ProjectMapper;
import com.velletor.project.Project;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;

/**
 * Reads and writes project files: JAXB XML of {@link ProjectDTO}.
 */
public final class XmlIO {

    private XmlIO() { }

    private static JAXBContext context() throws JAXBException {
        return JAXBContext.newInstance(ProjectDTO.class);
    }

    /**
     * A malformed value in the file (e.g. a date) surfaces as IllegalArgumentException.
     */
    public static Project openProject(File file) throws JAXBException {
        ProjectDTO dto = (ProjectDTO) context().createUnmarshaller().unmarshal(file);
        try {
            return ProjectMapper.fromDto(dto);
        } catch (RuntimeException ex) {
            throw ex instanceof IllegalArgumentException iae ? iae : new IllegalArgumentException(ex.getMessage(), ex);
        }
    }

    /**
     * Write failures come out as a JAXBException that links the underlying IOException.
     */
    public static void saveProject(File file, Project project) throws JAXBException {
        Marshaller marshaller = context().createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
        marshaller.marshal(ProjectMapper.toDto(project), file);
    }
}
