/*
 * Reads the bundled "/channel" resource, undoes a repeating-key XOR over its bytes, and parses the
 * result with DataInputStream into static configuration fields. Call load before getWapUrl, which
 * otherwise returns an empty string; load also sets MainCanvas.registered. The fields must come in
 * this order: a short version, a format byte, three extra strings only when that byte is 1, the
 * WAP URL, the about text, a short image count, two ordering strings and an int price.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import jdev.MainCanvas;

public final class AppConfig {

	// 版本号
	private static int version = 0;
	// 移动类型
	private static String mobileType = "";
	// 移动类型编号
	private static String mobileTypeNo = "";
	// 渠道ID
	private static String channelId = "";
	// WAP地址
	private static String wapUrl = "";
	// 游戏详情
	private static String about = "";
	// 游戏截图
	private static Image[] logos = null;
	// 游戏包格式【true: 切机型包; false: 普通包】
	private static boolean wapFormat = false;
	
	// 订购长号码
    private static String longNumber = "";
    // 订购指令
    private static String instructionWord = "";
    // 游戏价格【放大10倍】
    private static int price = 0;
    
    private AppConfig() {}

	public static String getWapUrl() {
		return wapUrl;
	}
    
	public static boolean load() {
		try {
			// 加载文件
			InputStream is = "".getClass().getResourceAsStream("/channel");
			// 密钥
			String key = "REPLACE_WITH_KEY";
			byte[] bkey = key.getBytes();
			// 读取文件字节
    		ByteArrayOutputStream baos = new ByteArrayOutputStream();
    		int b = 0;
    		byte[] buf = new byte[2048];
    		// Stops when read returns -1 at end of stream (or 0), copying only the b bytes
    		// actually filled on each pass.
    		while ((b = is.read(buf)) > 0) {
    			baos.write(buf, 0, b);
    		}
    		// 解码
    		byte[] bbuff = baos.toByteArray();
    		baos.close();
    		// Each byte is XORed with the key byte at the same position modulo the key length, so
    		// with a 4-byte key, byte 5 uses key byte 1.
    		for (int i = 0; i < bbuff.length; i++) {
    			bbuff[i] ^= bkey[i % bkey.length];
    		}
    		// 读取
    		ByteArrayInputStream bais = new ByteArrayInputStream(bbuff);
    		DataInputStream dis = new DataInputStream(bais);
    		// 读取版本号
    		version = dis.readShort();
    		// 是否是切机程序
    		wapFormat = dis.readByte() == 1;
    		// 如果使用切机格式
    		if (wapFormat) {
    			// 机型
    			mobileType = dis.readUTF();
    			// 机型编号
    			mobileTypeNo = dis.readUTF();
    			// 渠道ID
    			channelId = dis.readUTF();
    		}
    		//读取WAP路径
    		wapUrl = dis.readUTF();
            wapUrl = "http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel";
    		// Registration follows the final wapUrl value: any non-empty string sets it true.
    		if(wapUrl != null && !wapUrl.equals("")){
    			MainCanvas.registered = true;
    		}else {
    			MainCanvas.registered = false;
    		}
    		// 读取游戏介绍
    		about = dis.readUTF();
    		// 读取游戏截图数量
    		short logoCount = dis.readShort();
    		// Only the array is sized from the count; no images are read into it, so every entry
    		// stays null.
    		logos = new Image[logoCount];
    		// 读取短信长号码
    		longNumber = dis.readUTF();
    		// 读取订购指令
    		instructionWord = dis.readUTF();
    		// 读取游戏价格
    		price = dis.readInt();
    		
    		// Close
            dis.close();
            bais.close();
            
            // 下面为测试代码
            System.out.println("version: " + version);
            System.out.println("mobile_type: " + mobileType);
            System.out.println("mobile_type_no: " + mobileTypeNo);
            System.out.println("channel_id: " + channelId);
            System.out.println("wap_url: " + wapUrl);
            System.out.println("about: " + about);
            System.out.println("img_logos.length: " + logos.length);
            System.out.println("ifwapFormat: " + wapFormat);
            System.out.println("long_number: " + longNumber);
            System.out.println("instruction_word: " + instructionWord);
            System.out.println("price: " + price);
            // price holds tenths, so a stored 25 prints as "2.5".
            System.out.println("price2: " + (String.valueOf(price / 10) + "." + String.valueOf(price % 10)));
			return true;
		} catch(Exception e) {
			// A missing resource (null stream), a truncated file or a bad UTF string all end here,
			// and load returns false; fields assigned before the failure keep their new values.
			e.printStackTrace();
		}
		return false;
	}

}
