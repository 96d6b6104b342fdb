custom
