/*
 * Mutable holder for one card transaction's results: callers fill it through setters that store
 * values without any check, then read fields back or render them all at once. toString gives a
 * log-style line and toJsonString a JSON object whose values are all strings. Both format the date
 * field, so it must be set before either is called, or the formatter throws on the null date.
 * Numeric fields stay zero and text fields stay null until set.
 */
package com.cynevo.libgsurfsc3;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class GsurfSC3Transaction {
	private String merchantVoucher;
	private String customerVoucher;
	private String docNumber;
	private String docNumberSitef;
	/**
	 * Rendered through Double.toString in both outputs, so 12.5 prints as 12.5 but 10000000.0
	 * prints as 1.0E7.
	 */
	private double value;
	private Date date;
	private String entity;
	private String cardNumber;
	private String authority;
	/**
	 * This field, paymentType and transactionType are plain int codes with no range check; nothing
	 * here maps them to the package's enum types.
	 */
	private int cardType;
	private int paymentType;
	private int installments;
	private String modality;
	private int transactionType;
	private String confirmationData;
	private String acquirer;
	private String cardPan;
	private String cardDue;
	private String cardOwner;
	
	
	public String getMerchantVoucher() {
		return merchantVoucher;
	}
	public void setMerchantVoucher(String merchantVoucher) {
		this.merchantVoucher = merchantVoucher;
	}
	public String getCustomerVoucher() {
		return customerVoucher;
	}
	public void setCustomerVoucher(String customerVoucher) {
		this.customerVoucher = customerVoucher;
	}
	public String getDocNumber() {
		return docNumber;
	}
	public void setDocNumber(String docNumber) {
		this.docNumber = docNumber;
	}
	public double getValue() {
		return value;
	}
	public void setValue(double value) {
		this.value = value;
	}
	public Date getDate() {
		return date;
	}
	/**
	 * Keeps the caller's Date reference as given, so changing that Date object later changes what
	 * both render methods print.
	 */
	public void setDate(Date date) {
		this.date = date;
	}
	public String getEntity() {
		return entity;
	}
	public void setEntity(String entity) {
		this.entity = entity;
	}
	public String getCardNumber() {
		return cardNumber;
	}
	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}
	public String getAuthority() {
		return authority;
	}
	public void setAuthority(String authority) {
		this.authority = authority;
	}
	public int getCardType() {
		return cardType;
	}
	public void setCardType(int cardType) {
		this.cardType = cardType;
	}
	public int getPaymentType() {
		return paymentType;
	}
	public void setPaymentType(int paymentType) {
		this.paymentType = paymentType;
	}
	public int getInstallments() {
		return installments;
	}
	public void setInstallments(int installments) {
		this.installments = installments;
	}
	public String getModality() {
		return modality;
	}
	public void setModality(String modality) {
		this.modality = modality;
	}
	
	public int getTransactionType() {
		return transactionType;
	}
	public void setTransactionType(int transactionType) {
		this.transactionType = transactionType;
	}
	
	public String getDocNumberSitef() {
		return docNumberSitef;
	}
	public void setDocNumberSitef(String docNumberSitef) {
		this.docNumberSitef = docNumberSitef;
	}
	public String getConfirmationData() {
		return confirmationData;
	}
	public void setConfirmationData(String confirmationData) {
		this.confirmationData = confirmationData;
	}
	public String getAcquirer() {
		return acquirer;
	}
	public void setAcquirer(String acquirer) {
		this.acquirer = acquirer;
	}
	public String getCardPan() {
		return cardPan;
	}
	public void setCardPan(String cardPan) {
		this.cardPan = cardPan;
	}
	public String getCardDue() {
		return cardDue;
	}
	public void setCardDue(String cardDue) {
		this.cardDue = cardDue;
	}
	public String getCardOwner() {
		return cardOwner;
	}
	public void setCardOwner(String cardOwner) {
		this.cardOwner = cardOwner;
	}
	
	@Override
	public String toString() {
		// A new formatter per call avoids sharing one SimpleDateFormat, which is not thread-safe;
		// it uses the JVM's default time zone and a 24-hour clock.
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		// Values are copied verbatim inside single quotes with no escaping, and an unset text
		// field shows as 'null'.
		return "GsurfSC3Transaction{" +
				"merchantVoucher:'"+merchantVoucher+"', customerVoucher:'"+customerVoucher+"', docNumber:'"+docNumber+"', docNumberSitef:'"+docNumberSitef+
				"', value:'"+value+"', date:'"+ dateFormat.format(date)+
				"', entity:'"+entity+"', cardNumber:'"+cardNumber+"', authority:'"+authority+
				"', cardType:'"+cardType+"', paymentType:'"+paymentType+"', installments:'"+installments+
				"', modality:'"+modality+"', transactionType:'"+transactionType+"', confirmationData:'"+confirmationData+"', acquirer:'"+acquirer+"', cardPan:'"+cardPan+"', cardDue:'"+cardDue+"', cardOwner:'"+cardOwner+ "'}";
	}
	
	/**
	 * Every value, numbers included, is written as a quoted JSON string, and a null field comes
	 * out as "null" in quotes. Text is escaped, so line breaks and quotes in a voucher stay valid
	 * JSON. The same date rule as toString applies.
	 */
	public String toJsonString() {
		// Built the same way as in toString, so the date text is identical in both outputs.
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		// Numeric fields get hand-written quotes instead of quote(), because a primitive's text
		// can never be null or contain characters that need escaping.
		return "{ \"merchantVoucher\" : "+ quote(merchantVoucher) +" ," +
				"\"customerVoucher\" : "+ quote(customerVoucher) +" ," +
				"\"docNumber\" : "+ quote(docNumber) +" ," +
				"\"docNumberSitef\" : "+ quote(docNumberSitef) +" ,"	 +
				"\"value\" : \""+ value +"\" ," +
				"\"date\" : \""+ dateFormat.format(date) +"\" ,"	 +
				"\"entity\" : "+ quote(entity) +" ,"	 +
				"\"cardNumber\" : "+ quote(cardNumber) +" ,"	 +
				"\"authority\" : "+ quote(authority) +" ,"	 +
				"\"cardType\" : \""+ cardType +"\" ,"	 +
				"\"paymentType\" : \""+ paymentType +"\" ,"	 +
				"\"installments\" : \""+ installments +"\" ,"	 +
				"\"modality\" : "+ quote(modality) +" ,"	 +
				"\"transactionType\" : \""+ transactionType +"\" ,"	 +
				"\"confirmationData\" : "+ quote(confirmationData) +" ,"	 +
				"\"acquirer\" : "+ quote(acquirer) +" ,"	 +
				"\"cardPan\" : "+ quote(cardPan) +" ,"	 +
				"\"cardDue\" : "+ quote(cardDue) +" ,"	 +
				"\"cardOwner\" : "+ quote(cardOwner) + "}";
	}

	/**
	 * String.valueOf turns null into the four-letter text null before quoting; JSONObject.quote
	 * then adds the outer quotes and escapes, so a"b becomes "a\"b" and a newline becomes \n.
	 */
	private static String quote(String text) {
		return JSONObject.quote(String.valueOf(text));
	}
}
