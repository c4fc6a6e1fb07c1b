package com.velletor.fmea;

import java.time.LocalDate;
import java.util.Comparator;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Entidade de domínio que representa um documento PFMEA (Process Failure Mode and Effects Analysis).
 *
 * <p>Encapsula os campos do cabeçalho do formulário PFMEA,
 * incluindo metadados administrativos (empresa, cliente, revisões), identificação do tema
 * e a lista de cadeias de falha do processo.
 *
 * <p>A identidade é baseada exclusivamente no campo {@code uuid}, que é gerado
 * automaticamente na construção e nunca pode ser alterado — garantindo consistência
 * em coleções, mapas e comparações ao longo do ciclo de vida do objeto.
 *
 * <p>Todos os campos escalares são expostos como propriedades JavaFX ({@link StringProperty},
 * {@link ObjectProperty}), habilitando binding com a camada de apresentação.
 *
 * <p><strong>Relação com {@link PfmeaRow}:</strong><br>
 * Cada instância desta classe contém uma lista observável de {@link PfmeaRow},
 * onde cada linha representa uma cadeia de falha do processo. A lista é gerenciada
 * via {@link #addEmptyChain()}, {@link #addFailureChain(PfmeaRow)} e {@link #removeChain(PfmeaRow)}.
 */
public class Pfmea {

    /**
     * Identificador único imutável desta instância.
     *
     * <p>Gerado na construção e baseado em {@link UUID#randomUUID()}.
     * Serve como chave de identidade em {@link #equals(Object)} e {@link #hashCode()},
     * garantindo que o objeto mantenha sua identidade independentemente de quaisquer
     * mudanças nos campos informativos durante o ciclo de vida da análise FMEA.
     */
    private final String uuid = UUID.randomUUID().toString();

    /** Razão social da organização responsável pela elaboração do documento. */
    private final StringProperty companyName = new SimpleStringProperty(this, "companyName", "");

    /** Número ou nome da planta / unidade produtiva onde o processo ocorre. */
    private final StringProperty plantLocation = new SimpleStringProperty(this, "plantLocation", "");

    /** Nome do cliente para quem o documento FMEA é produzido. */
    private final StringProperty customerName = new SimpleStringProperty(this, "customerName", "");

    /**
     * Identificação do modelo, ano e plataforma do produto associado.
     */
    private final StringProperty modelYearPlatform = new SimpleStringProperty(this, "modelYearPlatform", "");

    /**
     * Tema, assunto ou título descritivo do PFMEA (ex.: nome da célula,
     * linha de produção ou processo analisado). Campo de exibição principal.
     */
    private final StringProperty pfmeaSubject = new SimpleStringProperty(this, "pfmeaSubject", "");

    /** Data em que a elaboração deste PFMEA foi iniciada. */
    private final ObjectProperty<LocalDate> pfmeaStartDate = new SimpleObjectProperty<>(this, "pfmeaStartDate", null);

    /**
     * Data da revisão mais recente do documento.
     */
    private final ObjectProperty<LocalDate> pfmeaLastRevisionDate = new SimpleObjectProperty<>(this, "pfmeaLastRevisionDate", null);

    /**
     * Nome ou descrição da equipe multifuncional responsável.
     */
    private final StringProperty crossFunctionalTeam = new SimpleStringProperty(this, "crossFunctionalTeam", "");

    /**
     * Número de identificação do documento PFMEA (ex.: "PFM014").
     */
    private final StringProperty pfmeaIdNumber = new SimpleStringProperty(this, "pfmeaIdNumber", "");

    /**
     * Número da revisão do documento, valor numérico como string
     * (ex.: "001", "002").
     */
    private final StringProperty pfmeaRevision = new SimpleStringProperty(this, "pfmeaRevision", "");

    /**
     * Nome do responsável pelo processo analisado (owner do processo).
     * Tipicamente é o coordenador ou encarregado da área / célula produtiva.
     */
    private final StringProperty processResponsibility = new SimpleStringProperty(this, "processResponsibility", "");

    /**
     * Nível de confidencialidade do documento PFMEA.
     *
     * <p>Define o grau de sensibilidade da informação contida no documento
     * (controles de processo, modos de falha, etc.).
     *
     * <p>Valor padrão: {@link ConfidentialityLevel#INTERNAL}.
     */
    private final ObjectProperty<ConfidentialityLevel> confidentialityLevel =
            new SimpleObjectProperty<>(this, "confidentialityLevel", ConfidentialityLevel.INTERNAL);

    /**
     * Lista de revisões formais do documento PFMEA.
     *
     * <p>Cada entrada representa um ciclo de revisão com número, data, autor,
     * descrição das alterações e status de aprovação. O histórico é o complemento
     * formal ao campo {@link #pfmeaRevision}: enquanto este guarda apenas o número
     * da versão vigente, o histórico mantém o registro completo da evolução do documento.
     */
    private final ObservableList<RevisionEntry> revisionHistory = FXCollections.observableArrayList();

    /**
     * Lista observável de cadeias de falha que compõem este PFMEA.
     *
     * <p>Cada elemento é uma linha de análise FMEA contendo as informações da cadeia
     * (função, modo/efeito/causa de falha, severidade, prevenção, detecção).
     */
    private final ObservableList<PfmeaRow> failureChains = FXCollections.observableArrayList();

    /**
     * Retorna a lista observável de entradas do histórico de revisões deste PFMEA.
     *
     * @return lista observável de {@link RevisionEntry} — nunca {@code null}
     */
    public ObservableList<RevisionEntry> getRevisionHistory() {
        // Returns the live list, not a copy. Adding through it skips the null check in
        // addRevision, and changes fire the list's change listeners.
        return revisionHistory;
    }

    /**
     * Retorna o identificador único imutável desta instância.
     *
     * @return UUID no formato padrão {@link UUID#toString()} — nunca {@code null} ou vazio
     */
    public String getUuid() {
        // The value is fixed at construction and has no setter. Every new instance therefore gets
        // a different UUID, including one rebuilt from saved data, and never equals the instance
        // its fields were copied from.
        return uuid;
    }

    /**
     * Retorna a razão social da organização.
     *
     * @return nome da empresa — nunca {@code null}
     */
    public String getCompanyName() {
        return companyName.get();
    }

    /**
     * Define o nome da empresa.
     *
     * @param value nome da empresa; não deve ser {@code null}
     */
    public void setCompanyName(String value) {
        // The property stores whatever is passed, null included. The non-null guarantee of
        // getCompanyName holds only while callers keep to the rule above, and the same applies to
        // every String setter in this class.
        companyName.set(value);
    }

    /**
     * Retorna a property JavaFX do campo {@code companyName}.
     *
     * @return {@link StringProperty} para binding na UI — nunca {@code null}
     */
    public StringProperty companyNameProperty() {
        return companyName;
    }

    /**
     * Retorna o local de instalação (planta / unidade).
     *
     * @return identificação da planta — nunca {@code null}
     */
    public String getPlantLocation() {
        return plantLocation.get();
    }

    /**
     * Define o local de instalação (planta / unidade).
     *
     * @param value identificação da planta; não deve ser {@code null}
     */
    public void setPlantLocation(String value) {
        plantLocation.set(value);
    }

    /**
     * Retorna a property JavaFX do campo {@code plantLocation}.
     *
     * @return {@link StringProperty} para binding na UI — nunca {@code null}
     */
    public StringProperty plantLocationProperty() {
        return plantLocation;
    }

    /**
     * Retorna o nome do cliente para quem o documento é produzido.
     *
     * @return nome do cliente — nunca {@code null}
     */
    public String getCustomerName() {
        return customerName.get();
    }

    /**
     * Define o nome do cliente.
     *
     * @param value nome do cliente; não deve ser {@code null}
     */
    public void setCustomerName(String value) {
        customerName.set(value);
    }

    /**
     * Retorna a property JavaFX do campo {@code customerName}.
     *
     * @return {@link StringProperty} para binding na UI — nunca {@code null}
     */
    public StringProperty customerNameProperty() {
        return customerName;
    }

    /**
     * Retorna a identificação do modelo/ano/plataforma do produto associado.
     *
     * @return identificação de modelo, ano e plataforma — nunca {@code null}
     */
    public String getModelYearPlatform() {
        return modelYearPlatform.get();
    }

    /**
     * Define a identificação do modelo/ano/plataforma do produto associado.
     *
     * @param value identificação de modelo, ano e plataforma; não deve ser {@code null}
     */
    public void setModelYearPlatform(String value) {
        modelYearPlatform.set(value);
    }

    /**
     * Retorna a property JavaFX do campo {@code modelYearPlatform}.
     *
     * @return {@link StringProperty} para binding na UI — nunca {@code null}
     */
    public StringProperty modelYearPlatformProperty() {
        return modelYearPlatform;
    }

    /**
     * Retorna o tema / assunto descritivo do PFMEA.
     *
     * <p>Campo de exibição principal — utilizado como {@link #toString()}.
     *
     * @return assunto do PFMEA — nunca {@code null}
     */
    public String getPfmeaSubject() {
        return pfmeaSubject.get();
    }

    /**
     * Define o tema / assunto do PFMEA.
     *
     * @param value descrição do assunto do PFMEA; não deve ser {@code null}
     */
    public void setPfmeaSubject(String value) {
        pfmeaSubject.set(value);
    }

    /**
     * Retorna a property JavaFX do campo {@code pfmeaSubject}.
     *
     * @return {@link StringProperty} para binding na UI — nunca {@code null}
     */
    public StringProperty pfmeaSubjectProperty() {
        return pfmeaSubject;
    }

    /**
     * Retorna a data de início de elaboração deste PFMEA.
     *
     * @return data de início, ou {@code null} se não informada
     */
    public LocalDate getPfmeaStartDate() {
        return pfmeaStartDate.get();
    }

    /**
     * Define a data de início de elaboração deste PFMEA.
     *
     * @param value data de início; pode ser {@code null}
     */
    public void setPfmeaStartDate(LocalDate value) {
        pfmeaStartDate.set(value);
    }

    /**
     * Retorna a property JavaFX do campo {@code pfmeaStartDate}.
     *
     * @return {@link ObjectProperty} tipada como {@link LocalDate} — nunca {@code null}
     */
    public ObjectProperty<LocalDate> pfmeaStartDateProperty() {
        return pfmeaStartDate;
    }

    /**
     * Retorna a data da revisão mais recente do documento.
     *
     * @return data da última revisão, ou {@code null} se não informada
     */
    public LocalDate getPfmeaLastRevisionDate() {
        return pfmeaLastRevisionDate.get();
    }

    /**
     * Define a data da revisão mais recente do documento.
     *
     * @param value data da revisão; pode ser {@code null}
     */
    public void setPfmeaLastRevisionDate(LocalDate value) {
        pfmeaLastRevisionDate.set(value);
    }

    /**
     * Retorna a property JavaFX do campo {@code pfmeaLastRevisionDate}.
     *
     * @return {@link ObjectProperty} tipada como {@link LocalDate} — nunca {@code null}
     */
    public ObjectProperty<LocalDate> pfmeaLastRevisionDateProperty() {
        return pfmeaLastRevisionDate;
    }

    /**
     * Retorna o nome ou descrição da equipe multifuncional responsável.
     *
     * @return nome/descrição da equipe — nunca {@code null}
     */
    public String getCrossFunctionalTeam() {
        return crossFunctionalTeam.get();
    }

    /**
     * Define o nome ou descrição da equipe multifuncional responsável.
     *
     * @param value nome/descrição da equipe; não deve ser {@code null}
     */
    public void setCrossFunctionalTeam(String value) {
        crossFunctionalTeam.set(value);
    }

    /**
     * Retorna a property JavaFX do campo {@code crossFunctionalTeam}.
     *
     * @return {@link StringProperty} para binding na UI — nunca {@code null}
     */
    public StringProperty crossFunctionalTeamProperty() {
        return crossFunctionalTeam;
    }

    /**
     * Retorna o número de identificação do documento PFMEA.
     *
     * @return número do FMEA (ex.: "PFM014") — nunca {@code null}
     */
    public String getPfmeaIdNumber() {
        return pfmeaIdNumber.get();
    }

    /**
     * Define o número de identificação do documento PFMEA.
     *
     * @param value número de identificação; não deve ser {@code null}
     */
    public void setPfmeaIdNumber(String value) {
        pfmeaIdNumber.set(value);
    }

    /**
     * Retorna a property JavaFX do campo {@code pfmeaIdNumber}.
     *
     * @return {@link StringProperty} para binding na UI — nunca {@code null}
     */
    public StringProperty pfmeaIdNumberProperty() {
        return pfmeaIdNumber;
    }

    /**
     * Retorna o número da revisão vigente do documento.
     *
     * @return string numérica da revisão (ex.: "001") — nunca {@code null}
     */
    public String getPfmeaRevision() {
        return pfmeaRevision.get();
    }

    /**
     * Define o número da revisão vigente do documento.
     *
     * @param value string numérica da revisão; não deve ser {@code null}
     */
    public void setPfmeaRevision(String value) {
        pfmeaRevision.set(value);
    }

    /**
     * Retorna a property JavaFX do campo {@code pfmeaRevision}.
     *
     * @return {@link StringProperty} para binding na UI — nunca {@code null}
     */
    public StringProperty pfmeaRevisionProperty() {
        return pfmeaRevision;
    }

    /**
     * Retorna o nome do responsável pelo processo analisado.
     *
     * @return nome do responsável — nunca {@code null}
     */
    public String getProcessResponsibility() {
        return processResponsibility.get();
    }

    /**
     * Define o nome do responsável pelo processo analisado.
     *
     * @param value nome do responsável; não deve ser {@code null}
     */
    public void setProcessResponsibility(String value) {
        processResponsibility.set(value);
    }

    /**
     * Retorna a property JavaFX do campo {@code processResponsibility}.
     *
     * @return {@link StringProperty} para binding na UI — nunca {@code null}
     */
    public StringProperty processResponsibilityProperty() {
        return processResponsibility;
    }

    /**
     * Retorna o nível de confidencialidade deste documento PFMEA.
     *
     * @return o {@link ConfidentialityLevel} atual — nunca {@code null}
     */
    public ConfidentialityLevel getConfidentialityLevel() {
        return confidentialityLevel.get();
    }

    /**
     * Define o nível de confidencialidade deste documento PFMEA.
     *
     * @param level o novo nível de confidencialidade; não deve ser {@code null}
     */
    public void setConfidentialityLevel(ConfidentialityLevel level) {
        // The INTERNAL default is applied only once, at construction. Passing null here replaces
        // it, and getConfidentialityLevel then returns null.
        confidentialityLevel.set(level);
    }

    /**
     * Retorna a property JavaFX do campo {@code confidentialityLevel}.
     *
     * @return {@link ObjectProperty} tipada como {@link ConfidentialityLevel} — nunca {@code null}
     */
    public ObjectProperty<ConfidentialityLevel> confidentialityLevelProperty() {
        return confidentialityLevel;
    }

    // ── Failure Chains ────────────────────────────────────────────────────────

    /**
     * Retorna a lista observável de cadeias de falha deste PFMEA.
     *
     * @return lista observável de {@link PfmeaRow} — nunca {@code null}
     */
    public ObservableList<PfmeaRow> getFailureChains() {
        // Returns the live list, not a copy. Callers that add to it directly skip the null check
        // in addFailureChain. Every change, from here or from the helper methods, fires the list's
        // change listeners.
        return failureChains;
    }

    /**
     * Cria e adiciona uma nova linha vazia a este PFMEA.
     *
     * @return a {@link PfmeaRow} recém-criada e já adicionada a esta instância
     */
    public PfmeaRow addEmptyChain() {
        PfmeaRow row = new PfmeaRow();
        // The row is added before the caller fills it, so list listeners see it in its initial
        // empty state. Later edits are made through the returned reference.
        failureChains.add(row);
        return row;
    }

    /**
     * Adiciona uma linha pré-criada a este PFMEA.
     *
     * @param child linha a ser adicionada; ignorado se {@code null}
     */
    public void addFailureChain(PfmeaRow child) {
        // Null is dropped silently, but no duplicate check is made. Adding the same row twice puts
        // it in the list twice, and one remove call takes out only the first occurrence.
        if (child != null) {
            failureChains.add(child);
        }
    }

    /**
     * Remove uma linha específica da lista (compara via {@link PfmeaRow#equals(Object)}).
     *
     * @param child linha a ser removida
     * @return {@code true} se a linha foi encontrada e removida
     */
    public boolean removeControlChain(PfmeaRow child) {
        // Same effect as removeChain. It removes only the first element equal to the argument and
        // returns false when nothing matches.
        return failureChains.remove(child);
    }

    /**
     * Remove uma linha específica da lista de failure chains.
     *
     * @param row linha a ser removida
     * @return {@code true} se a linha foi encontrada e removida
     */
    public boolean removeChain(PfmeaRow row) {
        return failureChains.remove(row);
    }

    /**
     * Remove todas as linhas de failure chains desta PFMEA.
     */
    public void clearFailureChains() {
        failureChains.clear();
    }

    // ── Object contract ───────────────────────────────────────────────────────

    /**
     * Compara esta instância com outra com base exclusivamente no campo {@code uuid}.
     *
     * <p>Dois objetos {@code Pfmea} são considerados iguais se e somente se
     * possuem o mesmo UUID, independentemente dos valores dos demais campos.
     * Esta implementação é compatível com o contrato de {@link #hashCode()}.
     *
     * @param o objeto a ser comparado
     * @return {@code true} se {@code o} for um {@code Pfmea} com o mesmo UUID
     */
    @Override
    public boolean equals(Object o) {
        // Fast path for the same reference, before the type check and uuid comparison.
        if (this == o) {
            return true;
        }

        if (!(o instanceof Pfmea other)) {
            return false;
        }

        // Only uuid counts, so two documents with identical header fields and chains are still
        // unequal. The pattern match also accepts subclasses of Pfmea, which compare by the same
        // uuid.
        return Objects.equals(this.uuid, other.uuid);
    }

    /**
     * Retorna o código de hash baseado no campo {@code uuid}.
     *
     * <p>Compatível com {@link #equals(Object)}: objetos iguais sempre produzem
     * o mesmo hash, permitindo uso seguro em {@link java.util.HashSet}, {@link java.util.HashMap}
     * e coleções de chave-valor similares.
     *
     * @return hash code calculado a partir do UUID desta instância
     */
    @Override
    public int hashCode() {
        // Must stay derived from uuid alone to agree with equals. The header fields are mutable
        // properties, and hashing them would change the hash of an object already stored in a
        // HashSet or HashMap.
        return Objects.hash(uuid);
    }

    /**
     * Retorna o assunto do PFMEA como representação textual deste objeto.
     *
     * @return o assunto do PFMEA, ou string vazia se não definido
     */
    @Override
    public String toString() {
        // Returns the subject as stored. JavaFX controls that render items by toString, such as a
        // default ListView cell, show a blank entry for a document without a subject.
        return getPfmeaSubject();
    }

    // ── Revision History helpers ──────────────────────────────────────────────

    /**
     * Adiciona uma entrada ao histórico de revisões deste PFMEA.
     *
     * <p>A entrada é inserida ao final da lista observável, preservando a ordem
     * cronológica de adição.
     *
     * @param entry entrada de revisão a ser adicionada; ignorada se {@code null}
     * @return a entrada adicionada, ou {@code null} se {@code entry} era {@code null}
     */
    public RevisionEntry addRevision(RevisionEntry entry) {
        if (entry != null) {
            revisionHistory.add(entry);
        }
        // Returns the argument unchanged so the factory overload can hand back the entry it built.
        // A null argument yields null and leaves the history untouched. Duplicates are not
        // checked, so the same entry can be appended more than once.
        return entry;
    }

    /**
     * Cria e adiciona uma nova entrada de revisão ao histórico deste PFMEA.
     *
     * <p>Fábrica conveniente que constrói a {@link RevisionEntry} internamente
     * a partir dos parâmetros fornecidos e a adiciona ao {@link #revisionHistory}.
     *
     * @param revisionNumber       número da revisão (ex.: "001")
     * @param revisionDate         data de emissão; pode ser {@code null}
     * @param authorName           autor da revisão
     * @param descriptionOfChanges descrição das alterações desta revisão
     * @param approvalStatus       status de aprovação atual
     *
     * @return a {@link RevisionEntry} criada e adicionada a este PFMEA
     * @see #addRevision(RevisionEntry)
     */
    public RevisionEntry addRevision(String revisionNumber,
                                 LocalDate revisionDate,
                                 String authorName,
                                 String descriptionOfChanges,
                                 ApprovalStatus approvalStatus) {
        // The constructor always yields an entry, so this overload always appends. The null guard
        // in addRevision only matters for direct callers.
        RevisionEntry entry = new RevisionEntry(revisionNumber, revisionDate, authorName, descriptionOfChanges, approvalStatus);

        return addRevision(entry);
    }

    /**
     * Remove uma entrada de revisão do histórico deste PFMEA.
     *
     * @param entry entrada a ser removida
     * @return {@code true} se a entrada foi encontrada e removida
     */
    public boolean removeRevision(RevisionEntry entry) {
        // Matching uses RevisionEntry.equals, and only the first match is removed.
        return revisionHistory.remove(entry);
    }

    /**
     * Retorna a entrada de revisão mais recente com {@link ApprovalStatus#APPROVED} status.
     *
     * <p>Entradas sem data são tratadas como as mais antigas.
     *
     * @return {@link Optional} contendo a última revisão aprovada, ou vazio se não houver nenhuma
     */
    public Optional<RevisionEntry> latestApprovedRevision() {
        // Picks the approved entry with the latest revision date; revision numbers play no part.
        // Undated entries compare as LocalDate.MIN, so any dated approval beats them. Stream.max
        // keeps the first of equal elements, so two approvals on the same date return the one
        // earlier in the list, and if no approval has a date the first approved entry in the list
        // is returned.
        return revisionHistory.stream()
                .filter(e -> e.getApprovalStatus() == ApprovalStatus.APPROVED)
                .max(Comparator.comparing(
                        e -> e.getRevisionDate() != null ? e.getRevisionDate() : LocalDate.MIN
                ));
    }

    /**
     * Aprova uma entrada de revisão, promovendo-a para {@link ApprovalStatus#APPROVED} status.
     *
     * <p>Atualiza in-place o status do objeto {@link RevisionEntry} via
     * {@link RevisionEntry#setApprovalStatus(ApprovalStatus)} — nunca cria uma nova instância
     * do objeto. Se {@code entry} for {@code null}, o método não produz nenhum efeito.
     *
     * @param entry entrada de revisão a ser aprovada; pode ser {@code null} (nesse caso o método
     *              retorna imediatamente)
     */
    public void approveRevision(RevisionEntry entry) {
        if (entry != null) {
            // Changes the entry in place and touches nothing else. pfmeaRevision and
            // pfmeaLastRevisionDate keep their values, earlier approved entries stay APPROVED, and
            // an entry that is not in this document's history is changed all the same.
            // latestApprovedRevision then chooses among all approved entries by date alone.
            entry.setApprovalStatus(ApprovalStatus.APPROVED);
        }
    }
}
