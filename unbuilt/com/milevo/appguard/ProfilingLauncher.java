package com.milevo.appguard;

import android.support.v4.soft.D;
import android.support.v4.soft.VV;

class ProfilingLauncher {
    private static final Object lock = new Object();

    ProfilingLauncher() {
    }

    // Keeps each char's high byte masked by the key and XORs its low byte with a rotating byte of VV.ilI
    public static String decrypt(String enString) {
        char[] chars = new char[enString.length()];
        int key = D.lij();
        for (int i = 0; i < enString.length(); i++) {
            chars[i] = (char) ((((VV.ilI >> ((i * 8) % 32)) ^ (enString.charAt(i) & 255)) & 255) | (((enString.charAt(i) ^ key) & 65280) & 65535));
        }
        return new String(chars);
    }

    private static void loadProfilingMembers(String productId, String appId, String profilingData) throws InterruptedException {
        while (true) {
            if (profilingLoader(productId, appId, profilingData) == 0) {
                return;
            }
            synchronized (lock) {
                lock.wait(5000);
            }
        }
    }

    private static int profilingLoader(String productId, String appId, String profilingData) {
        return new MemberLoader().loader(productId, appId, profilingData);
    }

    public static void start(String... profilingData) {
        try {
            loadProfilingMembers(profilingData[0], profilingData[1], profilingData[2]);
            for (String app : D.k(4, profilingData[2], 5).split(D.jiI(""))) {
                loadProfilingMembers(profilingData[0], app, profilingData[2]);
                AppGuard.m7++;
            }
            D.k(5, decrypt(""), AppGuard.m7);
        } catch (InterruptedException e) {
        }
    }
}
