/*
 * Holds a user record bound from JSON, with every attribute stored as a plain String. Jackson
 * fills it through the setters and skips any incoming property that has no matching setter. The
 * setters store values as given, except setNome, which rewrites the name into title case and
 * ignores null or empty input. The getters return the stored fields unchanged.
 */
package br.gov.soldevel.ecidadao.security;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import org.springframework.util.StringUtils;

/**
 * Without ignoreUnknown, a payload carrying any extra attribute would make deserialization fail
 * instead of being partly bound.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Usuario implements Serializable {
    /**
     * Only ever written by setNome, so once set it is always in the normalized title-case form.
     */
    private String nome;
    private String cpf;
    private String sexo;
    /**
     * Dates, the year and codes are kept as the raw strings received; nothing here checks their
     * format or parses them.
     */
    private String dataNascimento;
    private String tipoLogradouro;
    private String codigoPaisExterior;
    private String telefone;
    private String estrangeiro;
    private String situacaoCadastral;
    private String ocupacaoPrincipal;
    private String cep;
    private String uf;
    private String complemento;
    private String dataAtualizacao;
    private String naturezaOcupacao;
    private String numeroLogradouro;
    private String anoObito;
    private String exercicioOcupacao;
    private String unidadeAdministrativa;
    private String ddd;
    private String bairro;
    private String municipio;
    private String residenteExterior;
    private String logradouro;
    private String tituloEleitor;
    private String codigoMunicipio;
    private String nomeMae;
    private String nomePaisExterior;

    /**
     * Lowercases the whole name and then capitalizes the first letter of each space-separated
     * word. For example, "MARIA DA SILVA" becomes "maria da silva" and then "Maria Da Silva".
     * Split on a single space, "ANA  LUZ" yields an empty word that capitalize leaves empty, so
     * the double space survives as "Ana  Luz". The trim removes only the trailing space added
     * after the last word. Null or empty input leaves the previous value untouched rather than
     * clearing it.
     */
    public void setNome(String nome) {
        if (!StringUtils.isEmpty(nome)) {
            nome = nome.toLowerCase();
            StringBuilder stringBuilder = new StringBuilder();

            for (String palavra : nome.split(" ")) {
                stringBuilder.append(StringUtils.capitalize(palavra)).append(" ");
            }

            this.nome = stringBuilder.toString().trim();
        }
    }

    public String getNome() {
        return nome;
    }

    public String getCpf() {
        return cpf;
    }

    public String getSexo() {
        return sexo;
    }

    public String getDataNascimento() {
        return dataNascimento;
    }

    public String getTipoLogradouro() {
        return tipoLogradouro;
    }

    public String getCodigoPaisExterior() {
        return codigoPaisExterior;
    }

    public String getTelefone() {
        return telefone;
    }

    public String getEstrangeiro() {
        return estrangeiro;
    }

    public String getSituacaoCadastral() {
        return situacaoCadastral;
    }

    public String getOcupacaoPrincipal() {
        return ocupacaoPrincipal;
    }

    public String getCep() {
        return cep;
    }

    public String getUf() {
        return uf;
    }

    public String getComplemento() {
        return complemento;
    }

    public String getDataAtualizacao() {
        return dataAtualizacao;
    }

    public String getNaturezaOcupacao() {
        return naturezaOcupacao;
    }

    public String getNumeroLogradouro() {
        return numeroLogradouro;
    }

    public String getAnoObito() {
        return anoObito;
    }

    public String getExercicioOcupacao() {
        return exercicioOcupacao;
    }

    public String getUnidadeAdministrativa() {
        return unidadeAdministrativa;
    }

    public String getDdd() {
        return ddd;
    }

    public String getBairro() {
        return bairro;
    }

    public String getMunicipio() {
        return municipio;
    }

    public String getResidenteExterior() {
        return residenteExterior;
    }

    public String getLogradouro() {
        return logradouro;
    }

    public String getTituloEleitor() {
        return tituloEleitor;
    }

    public String getCodigoMunicipio() {
        return codigoMunicipio;
    }

    public String getNomeMae() {
        return nomeMae;
    }

    public String getNomePaisExterior() {
        return nomePaisExterior;
    }

    /**
     * Unlike setNome, this setter and the ones after it store null or empty values as they are,
     * overwriting whatever was held before.
     */
    public void setCpf(String cpf) {
        this.cpf = cpf;
    }

    public void setSexo(String sexo) {
        this.sexo = sexo;
    }

    public void setDataNascimento(String dataNascimento) {
        this.dataNascimento = dataNascimento;
    }

    public void setTipoLogradouro(String tipoLogradouro) {
        this.tipoLogradouro = tipoLogradouro;
    }

    public void setCodigoPaisExterior(String codigoPaisExterior) {
        this.codigoPaisExterior = codigoPaisExterior;
    }

    public void setTelefone(String telefone) {
        this.telefone = telefone;
    }

    public void setEstrangeiro(String estrangeiro) {
        this.estrangeiro = estrangeiro;
    }

    public void setSituacaoCadastral(String situacaoCadastral) {
        this.situacaoCadastral = situacaoCadastral;
    }

    public void setOcupacaoPrincipal(String ocupacaoPrincipal) {
        this.ocupacaoPrincipal = ocupacaoPrincipal;
    }

    public void setCep(String cep) {
        this.cep = cep;
    }

    public void setUf(String uf) {
        this.uf = uf;
    }

    public void setComplemento(String complemento) {
        this.complemento = complemento;
    }

    public void setDataAtualizacao(String dataAtualizacao) {
        this.dataAtualizacao = dataAtualizacao;
    }

    public void setNaturezaOcupacao(String naturezaOcupacao) {
        this.naturezaOcupacao = naturezaOcupacao;
    }

    public void setNumeroLogradouro(String numeroLogradouro) {
        this.numeroLogradouro = numeroLogradouro;
    }

    public void setAnoObito(String anoObito) {
        this.anoObito = anoObito;
    }

    public void setExercicioOcupacao(String exercicioOcupacao) {
        this.exercicioOcupacao = exercicioOcupacao;
    }

    public void setUnidadeAdministrativa(String unidadeAdministrativa) {
        this.unidadeAdministrativa = unidadeAdministrativa;
    }

    public void setDdd(String ddd) {
        this.ddd = ddd;
    }

    public void setBairro(String bairro) {
        this.bairro = bairro;
    }

    public void setMunicipio(String municipio) {
        this.municipio = municipio;
    }

    public void setResidenteExterior(String residenteExterior) {
        this.residenteExterior = residenteExterior;
    }

    public void setLogradouro(String logradouro) {
        this.logradouro = logradouro;
    }

    public void setTituloEleitor(String tituloEleitor) {
        this.tituloEleitor = tituloEleitor;
    }

    public void setCodigoMunicipio(String codigoMunicipio) {
        this.codigoMunicipio = codigoMunicipio;
    }

    public void setNomeMae(String nomeMae) {
        this.nomeMae = nomeMae;
    }

    public void setNomePaisExterior(String nomePaisExterior) {
        this.nomePaisExterior = nomePaisExterior;
    }
}
