/*
 * Defines the XML form of one project for JAXB, both for marshalling and unmarshalling. A root
 * object's public fields map directly to child elements, and nested static classes describe APQP
 * phases and checklists, product and process trees, DFMEA and PFMEA failure chains, control plans
 * and 8D reports. Each collection sits in a plural wrapper element that holds one singular element
 * per entry, and every list starts empty so callers can add to it without a null check. Dates are
 * stored as strings, and the two static helpers at the end convert between those strings and
 * LocalDate in ISO-8601 form. Scalars use boxed types, so an element missing from the XML stays
 * null rather than taking a primitive default.
 */
package com.velletor.io.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/**
 * Only this class is a root element, so it is the one type that can be marshalled or unmarshalled
 * as a whole document under the project tag. A JAXBContext built for ProjectDTO also binds every
 * nested class reachable through its fields.
 */
@XmlRootElement(name = "project")
@XmlAccessorType(XmlAccessType.FIELD)
public class ProjectDTO {

    /**
     * With field access, JAXB reads and writes these public fields directly and takes each element
     * name from the field name. Renaming a field therefore changes the XML, and files written
     * under the old name no longer fill it.
     */
    @XmlElement public String id;
    @XmlElement public String name;
    @XmlElement public String description;
    @XmlElement public String projectLeader;
    @XmlElement public String projectTeam;
    /**
     * Kept as text rather than LocalDate. Use parseDate and toIso below to convert it; they expect
     * and produce the ISO-8601 year-month-day form.
     */
    @XmlElement public String startDate;
    @XmlElement public String plant;
    @XmlElement public String plantLocation;
    @XmlElement public String status;

    /**
     * Written as a phases element with one phase element per entry, in list order. Because the
     * list starts empty, a document without phases unmarshals to an empty list, not null. An empty
     * list still marshals as an empty wrapper, while a list set to null leaves the wrapper out.
     */
    @XmlElementWrapper(name = "phases")
    @XmlElement(name = "phase")
    public List<ApqpPhaseDTO> phases = new ArrayList<>();

    /**
     * Kept apart from the top-level phases. Each APQP project carries its own phase list, and
     * nothing here links the two lists or removes duplicates between them.
     */
    @XmlElementWrapper(name = "apqpProjects")
    @XmlElement(name = "apqpProject")
    public List<ApqpProjectDTO> apqpProjects = new ArrayList<>();

    /**
     * Boxed, so a missing element stays null and can be told apart from an explicit false.
     */
    @XmlElement public Boolean apqpProjectsConfigured;

    /**
     * Each entry is the root of one product tree. Deeper levels nest through ItemDTO.children, so
     * one item element can hold further item elements to any depth.
     */
    @XmlElementWrapper(name = "productTrees")
    @XmlElement(name = "item")
    public List<ItemDTO> productTrees = new ArrayList<>();

    /**
     * Each entry is the root of one process tree, and deeper levels nest through
     * ProcessItemDTO.children in the same way.
     */
    @XmlElementWrapper(name = "processTrees")
    @XmlElement(name = "processItem")
    public List<ProcessItemDTO> processTrees = new ArrayList<>();

    /**
     * Each DFMEA carries its own header fields, revisions and failure-chain rows. It points to
     * tree items only through full embedded copies, never by id.
     */
    @XmlElementWrapper(name = "dfmeas")
    @XmlElement(name = "dfmea")
    public List<DfmeaDTO> dfmeas = new ArrayList<>();

    /**
     * Has the same layout as dfmeas, but its rows refer to process items and parameters instead of
     * product items and characteristics.
     */
    @XmlElementWrapper(name = "pfmeas")
    @XmlElement(name = "pfmea")
    public List<PfmeaDTO> pfmeas = new ArrayList<>();

    @XmlElementWrapper(name = "controlPlans")
    @XmlElement(name = "controlPlan")
    public List<ControlPlanDTO> controlPlans = new ArrayList<>();

    /**
     * The wrapper and element names differ from the field name, so the XML uses eightDReports and
     * eightD, not the class name.
     */
    @XmlElementWrapper(name = "eightDReports")
    @XmlElement(name = "eightD")
    public List<EightDDTO> eightDReports = new ArrayList<>();

    /* ======================= Entities DTO ======================= */

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class ApqpProjectDTO {
        /**
         * Serves as a plain string key; nothing in these classes checks that ids are unique within
         * the document.
         */
        @XmlElement public String id;
        @XmlElement public String name;
        @XmlElement public String description;

        /**
         * Each APQP project owns its phases here, with the same phase and checklist structure as
         * the top-level list.
         */
        @XmlElementWrapper(name = "phases")
        @XmlElement(name = "phase")
        public List<ApqpPhaseDTO> phases = new ArrayList<>();
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class ApqpPhaseDTO {
        @XmlElement public String id;
        @XmlElement public String name;
        @XmlElement public String description;
        /**
         * The phase number is stored as its own field. Its position in the list comes from XML
         * order, and nothing here keeps the two in agreement.
         */
        @XmlElement public Integer order;
        @XmlElement public String status;
        /**
         * Checklists and gate reviews are separate lists of the same phase; marshalling writes
         * checklists first because field order sets element order.
         */
        @XmlElementWrapper(name = "checklists")
        @XmlElement(name = "checklist")
        public List<ApqpChecklistDTO> checklists = new ArrayList<>();

        @XmlElementWrapper(name = "gateReviews")
        @XmlElement(name = "gateReview")
        public List<ApqpGateReviewDTO> gateReviews = new ArrayList<>();
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class ApqpChecklistDTO {
        @XmlElement public String id;
        @XmlElement public String code;
        @XmlElement public String title;
        @XmlElement public String description;
        @XmlElement public String category;
        @XmlElement public String status;

        /**
         * The items form a flat list. Any nesting between items is expressed only through
         * parentItemId, not by placing item elements inside each other.
         */
        @XmlElementWrapper(name = "items")
        @XmlElement(name = "item")
        public List<ApqpChecklistItemDTO> items = new ArrayList<>();
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class ApqpChecklistItemDTO {
        @XmlElement public String id;
        /**
         * Stored separately from list position, the same way the phase number is.
         */
        @XmlElement public Integer sequence;
        @XmlElement public String itemNumber;
        @XmlElement public String text;
        @XmlElement public String answer;
        @XmlElement public String commentsOrRequiredActions;
        @XmlElement public String responsiblePerson;
        @XmlElement public String targetOrCompletionDate;
        @XmlElement public String completedDate;
        /**
         * Boxed: null means the XML gave no value, which callers must treat apart from false.
         */
        @XmlElement public Boolean required;
        /**
         * Refers to another checklist item by its id string instead of embedding it, which keeps
         * the list flat. Resolving the reference is left to the code that reads these objects.
         */
        @XmlElement public String parentItemId;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class ApqpGateReviewDTO {
        @XmlElement public String id;
        @XmlElement public String gateCode;
        @XmlElement public String title;
        @XmlElement public String decision;
        @XmlElement public String notes;
        @XmlElement public String openActions;
        @XmlElement public String approvedBy;
        @XmlElement public String targetDate;
        /**
         * All dates in a gate review are strings, so an empty or malformed value passes through
         * unmarshalling untouched. It fails only once it is handed to parseDate.
         */
        @XmlElement public String approvedDate;

        /**
         * A gate review contains sections, and each section contains rows, giving two levels of
         * wrapped lists under one gateReview element.
         */
        @XmlElementWrapper(name = "sections")
        @XmlElement(name = "section")
        public List<ApqpGateReviewSectionDTO> sections = new ArrayList<>();
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class ApqpGateReviewSectionDTO {
        @XmlElement public String id;
        /**
         * key sits beside id on sections and rows; these classes compare neither and never check
         * either one for uniqueness.
         */
        @XmlElement public String key;
        @XmlElement public String title;

        @XmlElementWrapper(name = "rows")
        @XmlElement(name = "row")
        public List<ApqpGateReviewRowDTO> rows = new ArrayList<>();
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class ApqpGateReviewRowDTO {
        @XmlElement public String id;
        @XmlElement public String key;
        @XmlElement public String label;
        /**
         * rowType and the four value slots are all untyped strings. Nothing in this class ties the
         * slots to rowType, so interpreting them is up to the reader of the DTO.
         */
        @XmlElement public String rowType;
        @XmlElement public String value1;
        @XmlElement public String value2;
        @XmlElement public String value3;
        @XmlElement public String value4;
        /**
         * A date stored as a string, like every other date in this file.
         */
        @XmlElement public String dateValue;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class ItemDTO {
        @XmlElement public String id;
        @XmlElement public String partNumber;
        @XmlElement public String description;
        @XmlElement public String function;
        @XmlElement public String type;
        /**
         * Recursive: the children wrapper reuses the item tag, so a tree three levels deep nests
         * three item elements inside each other. The objects must form a tree, because JAXB writes
         * each nested object inline and cannot write a cycle.
         */
        @XmlElementWrapper(name = "children")
        @XmlElement(name = "item")
        public List<ItemDTO> children = new ArrayList<>();

        /**
         * Characteristics and requirements belong to this node only; a child's lists are written
         * inside the child's own item element.
         */
        @XmlElementWrapper(name = "characteristics")
        @XmlElement(name = "characteristic")
        public List<CharacteristicDTO> characteristics = new ArrayList<>();

        @XmlElementWrapper(name = "requirements")
        @XmlElement(name = "requirement")
        public List<ProductRequirementDTO> requirements = new ArrayList<>();
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class CharacteristicDTO {
        @XmlElement public String id;
        @XmlElement public String description;
        /**
         * Each numeric limit is paired with a text field of the same name plus Text, and both are
         * written independently. For example, targetValue may be null while targetValueText is
         * set, so a reader should check both.
         */
        @XmlElement public Double targetValue;
        @XmlElement public String targetValueText;
        @XmlElement public Double upperLimit;
        @XmlElement public String upperLimitText;
        @XmlElement public Double lowerLimit;
        @XmlElement public String lowerLimitText;
        @XmlElement public Double cpk;
        @XmlElement public String cpkText;
        /**
         * Every flag here is a boxed Boolean, so three states reach the caller: true, false and
         * null when the element is absent.
         */
        @XmlElement public Boolean attribute;
        @XmlElement public Boolean criticalToSafety;
        @XmlElement public Boolean criticalToQuality;
        @XmlElement public Boolean criticalToProcess;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class ProductRequirementDTO {
        @XmlElement public String id;
        @XmlElement public String description;
        @XmlElement public String specification;
        @XmlElement public String tolerance;
        /**
         * Boxed numbers unmarshal to null when the element is missing. Text that is not a valid
         * number does not reach this field as a value.
         */
        @XmlElement public Integer customerImportance;
        @XmlElement public Double percent;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class ProcessItemDTO {
        @XmlElement public String id;
        @XmlElement public String description;
        @XmlElement public String function;
        /**
         * Time and distance are stored as doubles with no unit in the class. Code that adds them
         * along a tree must agree on units on its own.
         */
        @XmlElement public Double time;
        @XmlElement public Double distance;
        @XmlElement public String category;
        @XmlElement public String valueCategory;
        @XmlElement public String type;
        /**
         * Plain text; this class does not check it against any fixed set of values.
         */
        @XmlElement public String ishikawa;

        /**
         * Recursive in the same way as ItemDTO.children, but the element name is processItem, so
         * product and process trees cannot be mixed up when reading.
         */
        @XmlElementWrapper(name = "children")
        @XmlElement(name = "processItem")
        public List<ProcessItemDTO> children = new ArrayList<>();

        @XmlElementWrapper(name = "parameters")
        @XmlElement(name = "parameter")
        public List<ParameterDTO> parameters = new ArrayList<>();
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class ParameterDTO {
        @XmlElement public String id;
        @XmlElement public String description;
        /**
         * Mirrors CharacteristicDTO, with a numeric and a text form for each limit, but it has no
         * cpk pair.
         */
        @XmlElement public Double targetValue;
        @XmlElement public String targetValueText;
        @XmlElement public Double upperLimit;
        @XmlElement public String upperLimitText;
        @XmlElement public Double lowerLimit;
        @XmlElement public String lowerLimitText;
        @XmlElement public Boolean attribute;
        @XmlElement public Boolean criticalToSafety;
        @XmlElement public Boolean criticalToQuality;
        @XmlElement public Boolean criticalToProcess;
    }

    /* ======================= DFMEA ======================= */

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class DfmeaDTO {
        /**
         * FMEA, control plan and 8D records use uuid where the other classes use id, so the
         * element name is uuid.
         */
        @XmlElement public String uuid;
        @XmlElement public String companyName;
        @XmlElement public String engineeringLocation;
        @XmlElement public String productName;
        @XmlElement public String modelYearPlatform;
        @XmlElement public String dfmeaSubject;
        /**
         * The start and last-revision dates are strings; only parseDate turns them into LocalDate.
         */
        @XmlElement public String dfmeaStartDate;
        @XmlElement public String dfmeaLastRevisionDate;
        @XmlElement public String crossFunctionalTeam;
        @XmlElement public String dfmeaIdNumber;
        @XmlElement public String dfmeaRevision;
        @XmlElement public String designResponsibility;
        @XmlElement public String confidentialityLevel;

        /**
         * Revision history reuses FmeaRevisionDTO, which control plans also share. A change to
         * that class therefore changes all three documents.
         */
        @XmlElementWrapper(name = "revisions")
        @XmlElement(name = "revision")
        public List<FmeaRevisionDTO> revisions = new ArrayList<>();

        /**
         * Each failure chain is written as a row element inside failureChains. The row order in
         * the list is the order written.
         */
        @XmlElementWrapper(name = "failureChains")
        @XmlElement(name = "row")
        public List<DfmeaRowDTO> failureChains = new ArrayList<>();
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class FmeaRevisionDTO {
        @XmlElement public String revisionNumber;
        @XmlElement public String revisionDate;
        @XmlElement public String author;
        @XmlElement public String descriptionOfChanges;
        @XmlElement public String approvalStatus;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class DfmeaRowDTO {
        @XmlElement public String id;
        /**
         * Boxed, so a row without an issue number reads back as null.
         */
        @XmlElement public Integer issueNumber;
        @XmlElement public String changeAuthorization;
        /**
         * nextHigherLevel and focusElement hold full ItemDTO copies, written inline with their
         * children, characteristics and requirements. There is no reference by id, so after
         * unmarshalling these are separate objects from the matching entries in productTrees, and
         * editing one does not change the other.
         */
        @XmlElement public ItemDTO nextHigherLevel;
        @XmlElement public ItemDTO focusElement;
        /**
         * The Text fields sit beside the embedded objects and can be filled without them; nothing
         * here derives one from the other.
         */
        @XmlElement public String nextHigherLevelText;
        @XmlElement public String focusElementText;
        @XmlElement public String nextLowerLevelOrCharacteristicText;
        /**
         * Wraps either a lower-level item or a characteristic; see
         * NextLowerLevelOrCharacteristicDTO for how both can be present.
         */
        @XmlElement public NextLowerLevelOrCharacteristicDTO nextLowerLevelOrCharacteristic;
        @XmlElement public String nextHigherLevelFunction;
        @XmlElement public String focusElementFunctionRequirement;
        @XmlElement public String nextLowerLevelFunctionRequirementOrCharacteristic;
        @XmlElement public String failureEffect;
        /**
         * Severity, occurrence and detection are strings, not numbers, so blank or non-numeric
         * ratings survive a round trip. Any arithmetic on them must parse them first.
         */
        @XmlElement public String severity;
        @XmlElement public String failureMode;
        @XmlElement public String failureCause;
        @XmlElement public String preventionControl;
        @XmlElement public String occurrence;
        @XmlElement public String detectionControl;
        @XmlElement public String detection;
        @XmlElement public String actionPriority;
        @XmlElement public String filterCode;
        @XmlElement public String preventiveAction;
        @XmlElement public String detectionAction;
        @XmlElement public String responsiblePerson;
        @XmlElement public String targetCompletionDate;
        @XmlElement public String status;
        @XmlElement public String actionTakenEvidence;
        @XmlElement public String completionDate;
        /**
         * The current ratings are separate strings from the initial ones above and are never
         * computed from them in this class.
         */
        @XmlElement public String currentSeverity;
        @XmlElement public String currentOccurrence;
        @XmlElement public String currentDetection;
        @XmlElement public String currentActionPriority;
        @XmlElement public String remarks;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class NextLowerLevelOrCharacteristicDTO {
        /**
         * Both fields are independent, so an instance may hold an item, a characteristic, both or
         * neither. Code that reads it must decide which one applies.
         */
        @XmlElement public ItemDTO item;
        @XmlElement public CharacteristicDTO characteristic;
    }

    /* ======================= PFMEA ======================= */

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class PfmeaDTO {
        /**
         * Has the same header layout as DfmeaDTO, except that it uses plantLocation, customerName
         * and processResponsibility in place of the design-side fields.
         */
        @XmlElement public String uuid;
        @XmlElement public String companyName;
        @XmlElement public String plantLocation;
        @XmlElement public String customerName;
        @XmlElement public String modelYearPlatform;
        @XmlElement public String pfmeaSubject;
        @XmlElement public String pfmeaStartDate;
        @XmlElement public String pfmeaLastRevisionDate;
        @XmlElement public String crossFunctionalTeam;
        @XmlElement public String pfmeaIdNumber;
        @XmlElement public String pfmeaRevision;
        @XmlElement public String processResponsibility;
        @XmlElement public String confidentialityLevel;

        @XmlElementWrapper(name = "revisions")
        @XmlElement(name = "revision")
        public List<FmeaRevisionDTO> revisions = new ArrayList<>();

        @XmlElementWrapper(name = "failureChains")
        @XmlElement(name = "row")
        public List<PfmeaRowDTO> failureChains = new ArrayList<>();
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class PfmeaRowDTO {
        @XmlElement public String id;
        @XmlElement public Integer issueNumber;
        @XmlElement public String changeAuthorization;
        /**
         * Embeds full ProcessItemDTO copies inline, so the same process item appears once in
         * processTrees and again here as a separate object.
         */
        @XmlElement public ProcessItemDTO nextHigherLevel;
        @XmlElement public ProcessItemDTO focusElement;
        @XmlElement public String nextHigherLevelText;
        @XmlElement public String focusElementText;
        @XmlElement public String nextLowerLevelOrParameterText;
        /**
         * Like its DFMEA counterpart, it may carry a process item, a parameter, both or neither.
         */
        @XmlElement public NextLowerLevelOrParameterDTO nextLowerLevelOrParameter;
        @XmlElement public String nextHigherLevelFunction;
        @XmlElement public String focusElementFunctionRequirement;
        @XmlElement public String nextLowerLevelFunctionRequirementOrParameter;
        @XmlElement public String failureEffect;
        @XmlElement public String severity;
        @XmlElement public String failureMode;
        @XmlElement public String failureCause;
        @XmlElement public String preventionControl;
        @XmlElement public String occurrence;
        @XmlElement public String detectionControl;
        @XmlElement public String detection;
        @XmlElement public String actionPriority;
        @XmlElement public String filterCode;
        @XmlElement public String preventiveAction;
        @XmlElement public String detectionAction;
        @XmlElement public String responsiblePerson;
        @XmlElement public String targetCompletionDate;
        @XmlElement public String status;
        @XmlElement public String actionTakenEvidence;
        @XmlElement public String completionDate;
        @XmlElement public String currentSeverity;
        @XmlElement public String currentOccurrence;
        @XmlElement public String currentDetection;
        @XmlElement public String currentActionPriority;
        @XmlElement public String remarks;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class NextLowerLevelOrParameterDTO {
        /**
         * No rule here says that only one of these two is set.
         */
        @XmlElement public ProcessItemDTO processItem;
        @XmlElement public ParameterDTO parameter;
    }

    /* ======================= ControlPlan ======================= */

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class ControlPlanDTO {
        /**
         * The cp-prefixed header fields are all strings, including the revision and level.
         */
        @XmlElement public String uuid;
        @XmlElement public String cpNumber;
        @XmlElement public String cpKeyContact;
        @XmlElement public String cpCustomerEngApproval;
        @XmlElement public String cpCustomerQualApproval;
        @XmlElement public String cpCustomerOtherApproval;
        @XmlElement public String cpSupplierPlantApproval;
        @XmlElement public String cpSupplierOtherApproval;
        @XmlElement public String cpStartDate;
        @XmlElement public String cpRevisionDate;
        @XmlElement public String cpRevision;
        @XmlElement public String cpLevel;
        @XmlElement public String cpPartNumber;
        @XmlElement public String cpPartName;
        @XmlElement public String crossFunctionalTeam;
        @XmlElement public String supplierPlant;
        @XmlElement public String supplierCode;

        /**
         * Reuses the FMEA revision type, so a control plan revision has the same five fields.
         */
        @XmlElementWrapper(name = "revisions")
        @XmlElement(name = "revision")
        public List<FmeaRevisionDTO> revisions = new ArrayList<>();

        /**
         * Rows are written as row elements under controlChains, which is a different wrapper name
         * from the FMEA failureChains.
         */
        @XmlElementWrapper(name = "controlChains")
        @XmlElement(name = "row")
        public List<ControlPlanRowDTO> controlChains = new ArrayList<>();
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class ControlPlanRowDTO {
        @XmlElement public String id;
        @XmlElement public String partOrProcessNumber;
        @XmlElement public String processNameOrOperationDescription;
        @XmlElement public String machineDeviceJigToolForMfg;
        /**
         * With field access, the element name is taken from the field name exactly, so these two
         * fields produce elements that start with a capital letter. Renaming them changes the XML.
         */
        @XmlElement public String Number;
        @XmlElement public String CharacteristicOrParameter;
        @XmlElement public String productCharacteristic;
        @XmlElement public String processCharacteristic;
        /**
         * These flags carry an is prefix that the Characteristic and Parameter classes lack. The
         * element names therefore differ, so copying between them must map each field by hand.
         */
        @XmlElement public Boolean isCriticalToQuality;
        @XmlElement public Boolean isCriticalToSafety;
        @XmlElement public Boolean isCriticalToProcess;
        @XmlElement public Boolean attribute;

        /**
         * The limits are strings here, unlike the Double fields on characteristics and parameters.
         * A number copied in keeps whatever text form it was given.
         */
        @XmlElement public String targetValue;
        @XmlElement public String upperLimit;
        @XmlElement public String lowerLimit;

        @XmlElement public String evaluationMeasurementTechnique;
        /**
         * Sample size and frequency are free text, not counts.
         */
        @XmlElement public String sampleSize;
        @XmlElement public String sampleFrequency;
        @XmlElement public String controlMethod;
        @XmlElement public String reactionPlan;
    }

    /* ======================= EightD ======================= */

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class EightDDTO {
        /**
         * Header fields run in declaration order. Field order also sets the order in which
         * elements are written, so moving a field reorders the XML.
         */
        @XmlElement public String uuid;
        @XmlElement public String dateOpened;
        @XmlElement public String dateRevised;
        @XmlElement public String closedDate;
        @XmlElement public String containmentDueDate;
        @XmlElement public String status;
        @XmlElement public String customer;
        @XmlElement public String customerClaimNumber;
        @XmlElement public String internalClaimNumber;
        @XmlElement public String internalContact;
        @XmlElement public String customerContact;
        @XmlElement public String partNumber;
        @XmlElement public String partDescription;
        /**
         * Stored as text, so non-numeric quantities pass through unchanged.
         */
        @XmlElement public String quantity;
        @XmlElement public String nonConformanceNotification;
        @XmlElement public String problemDescription;

        // D2
        @XmlElement public String d2IsWhat;
        @XmlElement public String d2IsNotWhat;
        @XmlElement public String d2IsWhere;
        @XmlElement public String d2IsNotWhere;
        @XmlElement public String d2IsWhen;
        @XmlElement public String d2IsNotWhen;
        @XmlElement public String d2IsHowMany;
        @XmlElement public String d2IsNotHowMany;
        /**
         * The four contrast flags are boxed Booleans, so null, meaning not answered, is kept apart
         * from false.
         */
        @XmlElement public Boolean d2WhatContrast;
        @XmlElement public Boolean d2WhereContrast;
        @XmlElement public Boolean d2WhenContrast;
        @XmlElement public Boolean d2HowManyContrast;
        /**
         * The difference and change slots are numbered one to four as separate fields, not as a
         * list, so adding a fifth pair means adding fields.
         */
        @XmlElement public String d2DiffContrast1;
        @XmlElement public String d2DiffChange1;
        @XmlElement public String d2DiffContrast2;
        @XmlElement public String d2DiffChange2;
        @XmlElement public String d2DiffContrast3;
        @XmlElement public String d2DiffChange3;
        @XmlElement public String d2DiffContrast4;
        @XmlElement public String d2DiffChange4;

        // D3
        @XmlElement public String d3ContainmentChampion;
        @XmlElement public String d3ContainmentIssueNumber;
        @XmlElement public String d3ContainmentDate;
        @XmlElement public String d3ContainmentProductName;
        @XmlElement public String d3ContainmentPartNumber;
        @XmlElement public String d3ContainmentProductNonconformance;
        @XmlElement public String d3ContainmentInstructions;
        @XmlElement public String d3ContainmentSegregateTo;
        @XmlElement public String d3ContainmentIdentificationConforming;
        @XmlElement public String d3ContainmentIdentificationNonConforming;
        @XmlElement public String d3ContainmentQualityManager;
        @XmlElement public String d3ContainmentQualityManagerDate;

        // D8
        @XmlElement public String d8SubmittedBy;
        @XmlElement public String d8SubmissionDate;
        @XmlElement public String d8InternalQualityRepresentative;
        @XmlElement public String d8InternalQualityApprovalDate;
        @XmlElement public String d8InternalRepresentative1;
        @XmlElement public String d8InternalRepresentative1ApprovalDate;
        @XmlElement public String d8InternalRepresentative2;
        @XmlElement public String d8InternalRepresentative2ApprovalDate;

        /**
         * Every cause list uses the same cause element name. The lists are kept apart only by
         * their wrapper names, so renaming a wrapper moves its causes into no field when older XML
         * is read.
         */
        @XmlElementWrapper(name = "possibleCausesMethod")
        @XmlElement(name = "cause")
        public List<String> possibleCausesMethod = new ArrayList<>();

        @XmlElementWrapper(name = "possibleCausesMachine")
        @XmlElement(name = "cause")
        public List<String> possibleCausesMachine = new ArrayList<>();

        @XmlElementWrapper(name = "possibleCausesMaterial")
        @XmlElement(name = "cause")
        public List<String> possibleCausesMaterial = new ArrayList<>();

        @XmlElementWrapper(name = "possibleCausesManpower")
        @XmlElement(name = "cause")
        public List<String> possibleCausesManpower = new ArrayList<>();

        /**
         * The Ishikawa description is a single string, while its causes sit in the six lists that
         * follow, one for each category.
         */
        @XmlElement public String ishikawaFailureDescription;

        @XmlElementWrapper(name = "ishikawaCausesMethod")
        @XmlElement(name = "cause")
        public List<String> ishikawaCausesMethod = new ArrayList<>();

        @XmlElementWrapper(name = "ishikawaCausesMachine")
        @XmlElement(name = "cause")
        public List<String> ishikawaCausesMachine = new ArrayList<>();

        @XmlElementWrapper(name = "ishikawaCausesMeasurements")
        @XmlElement(name = "cause")
        public List<String> ishikawaCausesMeasurements = new ArrayList<>();

        @XmlElementWrapper(name = "ishikawaCausesEnvironment")
        @XmlElement(name = "cause")
        public List<String> ishikawaCausesEnvironment = new ArrayList<>();

        @XmlElementWrapper(name = "ishikawaCausesMaterial")
        @XmlElement(name = "cause")
        public List<String> ishikawaCausesMaterial = new ArrayList<>();

        @XmlElementWrapper(name = "ishikawaCausesManpower")
        @XmlElement(name = "cause")
        public List<String> ishikawaCausesManpower = new ArrayList<>();

        @XmlElement public String fiveWhysFailureDescription;
        @XmlElement public String fiveWhysProposedActions;

        /**
         * The questions and answers are parallel lists matched by index. Nothing enforces equal
         * length, so a reader must handle, for example, five questions with four answers.
         */
        @XmlElementWrapper(name = "fiveWhysQuestions")
        @XmlElement(name = "item")
        public List<String> fiveWhysQuestions = new ArrayList<>();

        @XmlElementWrapper(name = "fiveWhysAnswers")
        @XmlElement(name = "item")
        public List<String> fiveWhysAnswers = new ArrayList<>();

        /**
         * Team members, events and the action lists below are lists of small value classes, each
         * written inline in list order.
         */
        @XmlElementWrapper(name = "teamMembers")
        @XmlElement(name = "member")
        public List<EightDTeamMemberDTO> teamMembers = new ArrayList<>();

        @XmlElementWrapper(name = "events")
        @XmlElement(name = "event")
        public List<EightDEventDTO> events = new ArrayList<>();

        /**
         * Containment inventory rows use the row element name inside their own wrapper, so they do
         * not clash with rows in other lists.
         */
        @XmlElementWrapper(name = "d3ContainmentInventoryRows")
        @XmlElement(name = "row")
        public List<EightDContainmentInventoryRowDTO> d3ContainmentInventoryRows = new ArrayList<>();

        @XmlElementWrapper(name = "containmentActions")
        @XmlElement(name = "containmentAction")
        public List<EightDContainmentActionDTO> containmentActions = new ArrayList<>();

        @XmlElementWrapper(name = "correctiveActions")
        @XmlElement(name = "correctiveAction")
        public List<EightDCorrectiveActionDTO> correctiveActions = new ArrayList<>();

        /**
         * Effectiveness checks are their own list, separate from the corrective actions, and
         * nothing links one entry to another.
         */
        @XmlElementWrapper(name = "effectivenessVerifications")
        @XmlElement(name = "verification")
        public List<EightDEffectivenessVerificationDTO> effectivenessVerifications = new ArrayList<>();

        @XmlElementWrapper(name = "preventiveActions")
        @XmlElement(name = "preventiveAction")
        public List<EightDPreventiveActionDTO> preventiveActions = new ArrayList<>();

        // D7 - Standardization Checklist
        @XmlElement public Boolean d7DesignFmeaChecked;
        /**
         * Each standardization entry is a Checked Boolean paired with a Date string, kept as two
         * independent fields with no check between them.
         */
        @XmlElement public String d7DesignFmeaDate;
        @XmlElement public Boolean d7ProcessFmeaChecked;
        @XmlElement public String d7ProcessFmeaDate;
        @XmlElement public Boolean d7ControlPlansChecked;
        @XmlElement public String d7ControlPlansDate;
        @XmlElement public Boolean d7GageDrawingChecked;
        @XmlElement public String d7GageDrawingDate;
        @XmlElement public Boolean d7ProcessFlowChecked;
        @XmlElement public String d7ProcessFlowDate;
        @XmlElement public Boolean d7WorkInstructionsChecked;
        @XmlElement public String d7WorkInstructionsDate;
        @XmlElement public Boolean d7DrawingChecked;
        @XmlElement public String d7DrawingDate;
        @XmlElement public Boolean d7DesignStandardsChecked;
        @XmlElement public String d7DesignStandardsDate;
        @XmlElement public Boolean d7PackingSpecsChecked;
        @XmlElement public String d7PackingSpecsDate;
        @XmlElement public Boolean d7InternalAuditChecked;
        @XmlElement public String d7InternalAuditDate;
        @XmlElement public Boolean d7ToolingDrawingChecked;
        @XmlElement public String d7ToolingDrawingDate;
        @XmlElement public Boolean d7OperatorTrainingChecked;
        @XmlElement public String d7OperatorTrainingDate;

        /**
         * Images are listed by path string only; this class holds no image data.
         */
        @XmlElementWrapper(name = "images")
        @XmlElement(name = "image")
        public List<EightDImageDTO> images = new ArrayList<>();
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class EightDContainmentActionDTO {
        @XmlElement public String action;
        @XmlElement public String responsiblePerson;
        @XmlElement public String targetDate;
        @XmlElement public String implementationDate;
        @XmlElement public String verificationMethod;
        /**
         * Contained and rejected quantities are text here, though the inventory rows further down
         * use Integer.
         */
        @XmlElement public String qtyContained;
        @XmlElement public String qtyRejected;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class EightDCorrectiveActionDTO {
        @XmlElement public String action;
        @XmlElement public String responsiblePerson;
        @XmlElement public String targetDate;
        @XmlElement public String implementationDate;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class EightDEffectivenessVerificationDTO {
        /**
         * Records the method, the result and the date as three plain strings.
         */
        @XmlElement public String method;
        @XmlElement public String result;
        @XmlElement public String date;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class EightDPreventiveActionDTO {
        /**
         * Product and lines are single strings, not lists.
         */
        @XmlElement public String product;
        @XmlElement public String lines;
        @XmlElement public String responsiblePerson;
        @XmlElement public String targetDate;
        @XmlElement public String implementationDate;
        @XmlElement public String verificationMethod;
        @XmlElement public String verificationResult;
        @XmlElement public String verificationDate;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class EightDTeamMemberDTO {
        @XmlElement public String name;
        @XmlElement public String roleFunction;
        @XmlElement public String department;
        @XmlElement public String company;
        @XmlElement public String responsibility;
        /**
         * Stored as given; these classes perform no format checks on it.
         */
        @XmlElement public String email;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class EightDEventDTO {
        @XmlElement public String date;
        @XmlElement public String description;
        @XmlElement public String who;
        /**
         * A field named where is valid in Java, and with field access it yields an element named
         * where.
         */
        @XmlElement public String where;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class EightDContainmentInventoryRowDTO {
        @XmlElement public String location;
        /**
         * Unlike the quantities in containment actions, these are Integers. Non-numeric text in
         * these elements therefore does not become a value, and a missing element reads as null.
         */
        @XmlElement public Integer potentialQty;
        @XmlElement public Integer qtyFound;
        @XmlElement public Integer suspectQty;
        @XmlElement public String lotChecked;
        @XmlElement public String responsible;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class EightDImageDTO {
        /**
         * A single path string per image.
         */
        @XmlElement public String path;
    }

    /* ======================= Helpers de data ======================= */

    public static LocalDate parseDate(String s) {
        // Returns null for null, empty or whitespace-only input, so a missing element and a blank
        // one both mean no date. Any other text must be in ISO-8601 year-month-day form, or
        // LocalDate.parse throws DateTimeParseException, for instance on a day-month-year string
        // with slashes.
        return (s == null || s.isBlank()) ? null : LocalDate.parse(s); // ISO
    }

    public static String toIso(LocalDate d) {
        // LocalDate.toString gives the ISO year-month-day form that parseDate accepts, so
        // toIso(parseDate(s)) returns s for a string already in that form. A null date maps to
        // null, which leaves the element out when marshalled.
        return d == null ? null : d.toString(); // ISO
    }
}
