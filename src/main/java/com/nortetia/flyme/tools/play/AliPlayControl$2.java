/*
 * Handles a purchase query result for the enclosing AliPlayControl: on "SUCCESS" it decodes the
 * product's stored record, checks its fields against the control's account, serial and product
 * type, and starts playback on a match, while every other path reports not purchased.
 */
package com.nortetia.flyme.tools.play;

import c.b.QListener;

import com.nortetia.flyme.common.utils.h;
import com.nortetia.flyme.common.utils.l;
import com.nortetia.flyme.common.utils.t;

import java.io.IOException;

class AliPlayControl$2 implements QListener {
   final AliPlayControl control;

   AliPlayControl$2(AliPlayControl control) {
      this.control = control;
   }

   @Override
   public void fail(int code, String message) {
      // Any query failure is reported as not purchased, and code and message are ignored.
      this.control.showPurchaseResult(0, 0, "未购买");
   }

   public void succeed(String result) {
      try {
         if("SUCCESS".equals(result)) {
            String record = l.a(this.control.productId);
            if(t.a(record)) {
               String decoded = (new h(this.control.context)).b(record);
               if(decoded != null) {
                  // The decoded record holds '|'-separated fields
                  String[] parts = decoded.split("\\|");
                  // A record with fewer than PART_COUNT fields skips the checks and falls through
                  // to the not-purchased report.
                  if(parts.length >= AliPlayControl.PART_COUNT) {
                     // playUrl is stored before the field checks, so it stays set even when they
                     // fail.
                     this.control.playUrl = parts[2];
                     if(this.control.playUrl != null
                           && t.a(this.control.account, parts[1])
                           && t.a(this.control.getSerial(), parts[3])
                           && t.a("" + AliPlayControl.PRODUCT_TYPE, parts[4])
                           && t.a("0", parts[5])) {
                        this.control.showPurchaseResult(AliPlayControl.PRODUCT_TYPE, this.control.purchasedState, "已购买");

                        try {
                           String url = this.control.playUrl;
                           this.control.play(url, 3.0F, false, false);
                           // Returning here, even when play throws, keeps the final not-purchased
                           // report from replacing the purchased one.
                           return;
                        } catch (Throwable e) {
                           e.printStackTrace();
                           return;
                        }
                     }
                  }
               }
            }
         }
      } catch (IOException e) {
         e.printStackTrace();
      }

      this.control.showPurchaseResult(0, 0, "未购买");
   }
}
