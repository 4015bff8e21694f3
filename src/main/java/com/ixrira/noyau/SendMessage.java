/*
 * HTTP request that sends a text message for the given phone numbers with the token and any number
 * of images as file parts. Success is a reply of OK once newlines are removed.
 */
package com.ixrira.noyau;

import java.io.IOException;
import java.util.ArrayList;

public class SendMessage extends HttpRequest<Boolean> {
	private String jeton_;
	private String phoneNumber_;
	private String textMessage_;
	private ArrayList<byte[]> images_;

	public SendMessage(String url, String jeton, String phoneNumber, String textMessage, ArrayList<byte[]> images) {
		super(url);
		jeton_ = jeton; phoneNumber_ = phoneNumber; textMessage_ = textMessage;
		images_ = images;
	}

	@Override
	public void addMultipart() {
		try {
			this.writeParamData("jeton", jeton_);
			this.writeParamData("phoneNumbers", phoneNumber_);
			this.writeParamData("textMessage", textMessage_);
			// imageCount tells the receiver how many parts follow; e.g. two images are sent as
			// image0 and image1, named image0.jpg and image1.jpg.
			this.writeParamData("imageCount", "" + images_.size());
			for (int k = 0; k < images_.size(); k++) {
				byte[] data = images_.get(k);
				String imageName = "image" + k;
				addFilePart(imageName, imageName+".jpg", data);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	@Override
	public Boolean receiveResponse() {
		String ret = sendHttpRequest().replace("\n", "");
		return ret.equals("OK") ;
	}
}
