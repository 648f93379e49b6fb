/*
 * Holds the fields of an EmVia header as plain properties and writes them back out as text. Each
 * setter stores its argument as given. toString writes a [HEADER]...[EndHEADER] block with one
 * CRLF-terminated key=value line for each field that is set. The receiver endpoint gets an
 * instance from EmViaUtil.buildEmViaHeader, given a .CAB file's bytes, and reads getArquivo to
 * learn which files to download.
 */
package com.telnolia.integrator.components.emvia;

import java.util.Date;

/**
 * Guarda as caracteristicas do arquivo.CAB lido
 */
public class EmViaHeader
{
	/**
	 * File names listed by the header. toString writes one Arquivo= line per element, in array
	 * order, and the receiver downloads each name in turn.
	 */
	private String[] arquivo;
	private String assunto;
	private String compacta;
	private boolean converte;
	private Date dataHora;
	/**
	 * transient only keeps this flag out of Java serialization; toString still writes DR=S when it
	 * is true. The same holds for NDR, NRN and RN.
	 */
	private transient boolean DR;
	private String endCC;
	private String endCCO;
	private String endOrig;
	private String endPara;
	private String idx400;
	private String msgId;
	private transient boolean NDR;
	private transient boolean NRN;
	private String prioridade;
	private transient boolean RN;
	private String tipo;
	
	private static final String CRLF = "\r\n";
	
	public String[] getArquivo()
	{
		return arquivo;
	}
	
	public void setArquivo(String[] arquivo)
	{
		this.arquivo = arquivo;
	}
	
	public String getAssunto()
	{
		return assunto;
	}
	
	public void setAssunto(String assunto)
	{
		this.assunto = assunto;
	}
	
	public String getCompacta()
	{
		return compacta;
	}
	
	public void setCompacta(String compacta)
	{
		this.compacta = compacta;
	}
	
	public boolean isConverte()
	{
		return converte;
	}
	
	public void setConverte(boolean converte)
	{
		this.converte = converte;
	}
	
	public Date getDataHora()
	{
		return dataHora;
	}
	
	public void setDataHora(Date dataHora)
	{
		this.dataHora = dataHora;
	}
	
	public boolean isDR()
	{
		return DR;
	}
	
	public void setDR(boolean DR)
	{
		this.DR = DR;
	}
	
	public String getEndCC()
	{
		return endCC;
	}
	
	public void setEndCC(String endCC)
	{
		this.endCC = endCC;
	}
	
	public String getEndCCO()
	{
		return endCCO;
	}
	
	public void setEndCCO(String endCCO)
	{
		this.endCCO = endCCO;
	}
	
	public String getEndOrig()
	{
		return endOrig;
	}
	
	public void setEndOrig(String endOrig)
	{
		this.endOrig = endOrig;
	}
	
	public String getEndPara()
	{
		return endPara;
	}
	
	public void setEndPara(String endPara)
	{
		this.endPara = endPara;
	}
	
	public String getMsgId()
	{
		return msgId;
	}
	
	public void setMsgId(String msgId)
	{
		this.msgId = msgId;
	}
	
	public String getIdx400()
	{
		return idx400;
	}
	
	public void setIdx400(String idx400)
	{
		this.idx400 = idx400;
	}
	
	public boolean isNDR()
	{
		return NDR;
	}
	
	public void setNDR(boolean NDR)
	{
		this.NDR = NDR;
	}
	
	public boolean isNRN()
	{
		return NRN;
	}
	
	public void setNRN(boolean NRN)
	{
		this.NRN = NRN;
	}
	
	public String getPrioridade()
	{
		return prioridade;
	}
	
	public void setPrioridade(String prioridade)
	{
		this.prioridade = prioridade;
	}
	
	public boolean isRN()
	{
		return RN;
	}
	
	public void setRN(boolean RN)
	{
		this.RN = RN;
	}
	
	public String getTipo()
	{
		return tipo;
	}
	
	public void setTipo(String tipo)
	{
		this.tipo = tipo;
	}
	
	@Override
	public String toString()
	{
		// Fields are written in a fixed order that differs from the declaration order. Null
		// strings and false flags produce no line, so an empty header gives only the two marker
		// lines. 56 is just the initial capacity.
		StringBuffer toStr = new StringBuffer(56);
		toStr.append("[HEADER]").append(CRLF);
		if (tipo != null)
		{
			toStr.append("Tipo=");
			toStr.append(tipo).append(CRLF);
		}
		if (assunto != null)
		{
			toStr.append("Assunto=");
			toStr.append(assunto).append(CRLF);
		}
		if (compacta != null)
		{
			toStr.append("Compacta=");
			toStr.append(compacta).append(CRLF);
		}
		// Only a true value is written, so this line always reads Converte=true.
		if (converte == true)
		{
			toStr.append("Converte=");
			toStr.append(converte).append(CRLF);
		}
		if (dataHora != null)
		{
			toStr.append("DataHora=");
			// The layout of the date text is decided by EmViaUtil.formatDate.
			toStr.append(EmViaUtil.formatDate(dataHora)).append(CRLF);
		}
		if (endCC != null)
		{
			toStr.append("EndCC=");
			toStr.append(endCC).append(CRLF);
		}
		if (endCCO != null)
		{
			toStr.append("EndCCO=");
			toStr.append(endCCO).append(CRLF);
		}
		if (endOrig != null)
		{
			toStr.append("EndOrig=");
			toStr.append(endOrig).append(CRLF);
		}
		if (endPara != null)
		{
			toStr.append("EndPara=");
			toStr.append(endPara).append(CRLF);
		}
		if (msgId != null)
		{
			toStr.append("MsgId=");
			toStr.append(msgId).append(CRLF);
		}
		if (idx400 != null)
		{
			toStr.append("IdX400=");
			toStr.append(idx400).append(CRLF);
		}
		if (arquivo != null)
		{
			// Two names, say A.TXT and B.TXT, yield Arquivo=A.TXT and Arquivo=B.TXT on separate
			// lines. A null element is appended as the text null.
			for (String element : arquivo) {
				toStr.append("Arquivo=");
				toStr.append(element).append(CRLF);
			}
		}
		// The four notice flags are written as =S rather than true, and only when set.
		if (NDR)
			toStr.append("NDR=S").append(CRLF);
		if (NRN)
			toStr.append("NRN=S").append(CRLF);
		if (prioridade != null)
			toStr.append("Prioridade=" + prioridade + CRLF);
		if (DR)
			toStr.append("DR=S").append(CRLF);
		if (RN)
			toStr.append("RN=S").append(CRLF);
		toStr.append("[EndHEADER]").append(CRLF);
		return toStr.toString();
	}
}
