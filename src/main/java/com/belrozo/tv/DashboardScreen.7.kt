package com.belrozo.tv
