package com.sysano.loader.data.market
