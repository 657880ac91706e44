package com.valvovex.app.data
